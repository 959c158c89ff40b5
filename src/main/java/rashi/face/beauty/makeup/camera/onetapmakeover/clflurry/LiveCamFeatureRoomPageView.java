/*
 * Sends a live-cam feature-room page view. It is keyed "feature_name" and filled from
 * getLiveCamFeatureName, unlike FeatureRoomPageView's "FeatureName" and getFeatureName.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamFeatureRoomPageView extends BaseEvent {
    public LiveCamFeatureRoomPageView(final YMKFeatures.EventFeature eventFeature) {
        super("YMK_LiveCam_PageView_FeatureRoom");

        final Map<String, String> params = new HashMap<>();
        params.put("feature_name", eventFeature.getLiveCamFeatureName());
        params.put("ver", "2");
        addCommonParams(params);
    }
}
