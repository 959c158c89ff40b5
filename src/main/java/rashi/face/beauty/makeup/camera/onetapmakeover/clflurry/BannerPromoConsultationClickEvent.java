/*
 * Records a click on the consultation button from a banner, with a type and two SKU ids.
 * addCommonParams drops any null argument instead of sending it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerPromoConsultationClickEvent extends BaseEvent {
    public BannerPromoConsultationClickEvent(String type, String skuGuid, String skuItemGuid) {
        super("Clicks of consultation button from banner");
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);

        addCommonParams(params);
    }
}
