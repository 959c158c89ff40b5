/*
 * Builds a YMK_Feature_Face_Clicks event that carries the clicked feature's name under
 * "FeatureName", merged into the common parameters through addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FaceClicksEvent extends BaseEvent{
    public FaceClicksEvent(@NonNull YMKFeatures.EventFeature e){
        super("YMK_Feature_Face_Clicks");
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("FeatureName", e.getFeatureName());
        addCommonParams(eventParams);

    }
}
