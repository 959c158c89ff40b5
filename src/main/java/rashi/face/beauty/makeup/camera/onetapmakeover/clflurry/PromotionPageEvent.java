/*
 * Builds a promotion-page click event from six source, SKU, item, page and button values, then
 * adds a network parameter and the common parameters to the same map, in that order.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class PromotionPageEvent extends BaseEvent {
    public PromotionPageEvent(String sourceType, String sourceId, String skuGuid, String itemGuid, String pageId, String buttonName) {
        super("YMK_Clicks_PromotionPage");

        Map<String, String> params = new HashMap<>();

        params.put("source_type", sourceType);
        params.put("source_id", sourceId);
        params.put("sku_guid", skuGuid);
        params.put("item_guid", itemGuid);
        params.put("page_id", pageId);
        params.put("button_name", buttonName);

        addNetworkParam(params);
        addCommonParams(params);
    }
}
