/*
 * Builds a brand-list click event from a vendor/customer summary, the feature name and version
 * "5", then passes the map to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class BrandListEvent extends BaseEvent {
    public BrandListEvent(Map<String, Integer> vendor2ContentsNum, Map<String, String> vendor2Customer, YMKFeatures.EventFeature feature) {
        super("YMK_Click_LiveCam_Brand_List");

        Map<String, String> params = new HashMap<>();

        final String vendors = FeatureRoomBrandProductEvent.formatVendorCustomer(vendor2ContentsNum, vendor2Customer);
        // The key is left out when the summary is null or empty, instead of being sent blank.
        if (vendors != null && !vendors.isEmpty())
            params.put("vendor_customer", vendors);
        params.put("FeatureName", feature.getName());
        params.put("ver", String.valueOf(5));

        addCommonParams(params);
    }
}
