/*
 * Sends a banner promotion page view with the banner type and two SKU ids; null arguments are
 * stored as null values, and no "ver" entry is added.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerPromoPageView extends BaseEvent {

    public BannerPromoPageView(String bannerType, String skuGuid, String skuItemGuid) {
        super("BannerPromoPageView");

        final Map<String, String> params = new HashMap<>();
        params.put("type", bannerType);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);

        addCommonParams(params);
    }
}
