/*
 * Records the hair camera brand list with an optional vendor and customer summary, with "ver"
 * fixed at "2".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class HairCamBrandListEvent extends BaseEvent {

    public HairCamBrandListEvent(@Nullable Map<String, Integer> vendorCount, @Nullable Map<String, String> customerCount) {
        super("YMK_Click_HairCam_Brand_List");

        Map<String, String> params = new HashMap<>();

        // Formatted by FeatureRoomBrandProductEvent. The key is added only when the result is non-null and
        // non-empty.
        String vendorCustomer = FeatureRoomBrandProductEvent.formatVendorCustomer(vendorCount, customerCount);
        // The shown formatVendorCustomer always returns a string, so the empty check decides; null
        // maps give "" and the key is left out.
        if(vendorCustomer != null && !vendorCustomer.isEmpty())
            params.put("vendor_customer", vendorCustomer);

        params.put("ver", "2");

        addCommonParams(params);
    }
}
