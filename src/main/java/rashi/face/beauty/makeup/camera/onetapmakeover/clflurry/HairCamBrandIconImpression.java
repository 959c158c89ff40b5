/*
 * Sends a hair-cam brand-icon impression with the SKU guid at version "2".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandIconImpression extends BaseEvent {

    public HairCamBrandIconImpression(final String sku_guid) {
        super("YMK_Impression_HairCam_Brand_Icon");
        final Map<String, String> params = new HashMap<>();
        // Only null falls back to "Perfect Style"; an empty guid is sent unchanged.
        if (sku_guid == null) {
            params.put("sku_guid", "Perfect Style");
        } else {
            params.put("sku_guid", sku_guid);
        }
        params.put("ver", "2");
        addCommonParams(params);
    }
}
