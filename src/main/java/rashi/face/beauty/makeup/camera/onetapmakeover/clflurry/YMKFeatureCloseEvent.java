package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * Event "YMK_Feature_Close": a feature's panel was closed. Reports the feature name under "FeatureName".
 */
public class YMKFeatureCloseEvent extends BaseEvent {
    public YMKFeatureCloseEvent(@NonNull YMKFeatures.EventFeature eventFeature) {
        super("YMK_Feature_Close");
        Map<String, String> params = new HashMap<>();
        params.put("FeatureName", eventFeature.getFeatureName());
        params.put("ver", "1");
        addCommonParams(params);
    }
}
