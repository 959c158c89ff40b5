/*
 * Sends a hair-cam brand-list impression whose vendor_customer string is built by
 * FeatureRoomBrandProductEvent.formatVendorCustomer from the two given maps.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandListImpression extends BaseEvent {

    public HairCamBrandListImpression(final Map<String, Integer> vendorCustomerArray, final Map<String, String> guidPosition) {
        super("YMK_Impression_HairCam_Brand_List");
        final Map<String, String> params = new HashMap<>();
        String vendor_customer = FeatureRoomBrandProductEvent.formatVendorCustomer(vendorCustomerArray, guidPosition);
        // The key is left out when the formatted string is null or empty, but ver is always sent.
        if (vendor_customer != null && !vendor_customer.isEmpty()) {
            params.put("vendor_customer", vendor_customer);
        }
        params.put("ver", "2");
        addCommonParams(params);
    }
}
