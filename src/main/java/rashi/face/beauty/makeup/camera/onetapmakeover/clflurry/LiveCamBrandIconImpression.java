/*
 * Sends a live-cam brand-icon impression with the SKU guid, the feature name and version "5".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandIconImpression extends BaseEvent {

    public LiveCamBrandIconImpression(final String sku_guid, final YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_LiveCam_Brand_Icon");
        final Map<String, String> params = new HashMap<>();
        // Only null is replaced by "Perfect Style"; an empty string is stored as it is.
        if (sku_guid == null) {
            params.put("sku_guid", "Perfect Style");
        } else {
            params.put("sku_guid", sku_guid);
        }
        // eventFeature must not be null, since its getter is called here.
        params.put("FeatureName", eventFeature.getFeatureName());
        params.put("ver", "5");
        addCommonParams(params);
    }
}
