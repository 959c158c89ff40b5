/*
 * Records a page-view event whose two parameter keys are built from a caller-given type prefix,
 * then hands the map to the shared common-parameter step.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class AdFromRoomPageView extends BaseEvent {
    public AdFromRoomPageView(final String type, final String skuGuildValue, final String itemGuidValue) {
        super("YMK_PageView_AD_From_Room");
        final Map<String, String> params = new HashMap<>();
        // A null or empty type adds no keys, but the empty map is still passed on; for type "eye"
        // the keys are "eye_sku_guild" and "eye_item_guid".
        if (type != null && !type.isEmpty()) {
            params.put(type + "_sku_guild", skuGuildValue);
            params.put(type + "_item_guid", itemGuidValue);
        }
        addCommonParams(params);
    }
}
