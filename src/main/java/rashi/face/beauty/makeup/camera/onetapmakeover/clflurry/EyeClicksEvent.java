/*
 * Builds a YMK_Feature_Eye_Clicks event whose only own parameter is the feature's name under
 * "FeatureName", merged through addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class EyeClicksEvent extends BaseEvent {
    public EyeClicksEvent(@NonNull YMKFeatures.EventFeature eventFeature) {
        super("YMK_Feature_Eye_Clicks");
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("FeatureName", eventFeature.getFeatureName());
        addCommonParams(eventParams);
    }
}
