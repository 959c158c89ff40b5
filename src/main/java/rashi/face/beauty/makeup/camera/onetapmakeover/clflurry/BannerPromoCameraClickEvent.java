/*
 * Records a click on the camera entry from a banner promo, with a type and two SKU ids.
 * addCommonParams drops any null argument instead of sending it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerPromoCameraClickEvent extends BaseEvent {
    public BannerPromoCameraClickEvent(String type, String skuGuid, String skuItemGuid) {
        super("Clicks of Camera from BannerPromo");
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);

        addCommonParams(params);
    }
}
