/*
 * Records a brand icon click in the feature room with "ver" fixed at "8". A null SKU is sent as
 * "House Brand", and the feature must be non-null because its name is read directly.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class FeatureRoomBrandIconEvent2 extends BaseEvent {

    @SuppressWarnings("unused")
    public FeatureRoomBrandIconEvent2(String skuGuid, YMKFeatures.EventFeature feature) {
        super("YMK_Click_FeatureRoom_Brand_Icon");

        Map<String, String> params = new HashMap<>();
        params.put("sku_guid", skuGuid == null ? "House Brand" : skuGuid);
        params.put("FeatureName", feature.getName());
        params.put("ver", "8");

        addCommonParams(params);
    }
}
