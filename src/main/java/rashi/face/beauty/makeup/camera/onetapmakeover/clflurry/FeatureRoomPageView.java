/*
 * Sends a feature-room page view with the feature's name and version "5"; a null feature throws
 * NullPointerException at getFeatureName.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FeatureRoomPageView extends BaseEvent {

    public FeatureRoomPageView(final YMKFeatures.EventFeature eventFeature) {
        super("YMK_PageView_FeatureRoom");

        final Map<String, String> params = new HashMap<>();
        params.put("FeatureName", eventFeature.getFeatureName());
        params.put("ver", "5");
        addCommonParams(params);
    }
}
