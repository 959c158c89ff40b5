/*
 * Records a hair camera brand icon click with "ver" fixed at "2"; a null SKU is sent as "House
 * Brand".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class HairCamBrandIconEvent extends BaseEvent {
    public HairCamBrandIconEvent(@Nullable String skuGuid) {
        super("YMK_Click_HairCam_Brand_Icon");

        Map<String, String> params = new HashMap<>();
        params.put("sku_guid", (skuGuid == null ? "House Brand" : skuGuid));
        params.put("ver", "2");

        addCommonParams(params);
    }
}
