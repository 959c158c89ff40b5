/*
 * Records a "Try it now" click with a type and two SKU ids; addCommonParams drops any null
 * argument.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class TryItNowClickEvent extends BaseEvent {
    public TryItNowClickEvent(String type, String skuGuid, String skuItemGuid) {
        super("Clicks of Try it now");
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("skuGUID", skuGuid);
        params.put("skuItemGUID", skuItemGuid);

        addCommonParams(params);
    }
}
