/*
 * Sends a live-cam brand-list impression whose vendor_customer string comes from
 * FeatureRoomBrandProductEvent.formatVendorCustomer, along with the feature name and version "5".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandListImpression extends BaseEvent {

    public LiveCamBrandListImpression(final Map<String, Integer> vendorCustomerArray, final Map<String, String> guidPosition, final YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_LiveCam_Brand_List");
        final Map<String, String> params = new HashMap<>();
        String vendor_customer = FeatureRoomBrandProductEvent.formatVendorCustomer(vendorCustomerArray, guidPosition);
        // Only a non-empty result is stored, so a null or empty string leaves the key out while
        // FeatureName and ver are still sent.
        if (vendor_customer != null && !vendor_customer.isEmpty()) {
            params.put("vendor_customer", vendor_customer);
        }
        // eventFeature must not be null, since its getter is called here.
        params.put("FeatureName", eventFeature.getFeatureName());
        params.put("ver", "5");
        addCommonParams(params);
    }
}
