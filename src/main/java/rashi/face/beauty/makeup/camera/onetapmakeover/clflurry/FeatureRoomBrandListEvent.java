package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * The feature room's brand list (clicks), counted per vendor like the live camera's brand list
 * events. The per-SKU counts are not reported.
 */
public class FeatureRoomBrandListEvent extends BaseEvent {
    public FeatureRoomBrandListEvent(@Nullable Map<Long, Integer> skuCounts, @Nullable Map<String, Integer> vendorCount,
            @Nullable Map<String, String> customerCount, @NonNull YMKFeatures.EventFeature eventFeature) {
        super("YMK_Click_FeatureRoom_Brand_List");
        Map<String, String> params = new HashMap<>();
        String vendorCustomer = FeatureRoomBrandProductEvent.formatVendorCustomer(vendorCount, customerCount);
        if (!vendorCustomer.isEmpty()) {
            params.put("vendor_customer", vendorCustomer);
        }
        params.put("FeatureName", eventFeature.getFeatureName());
        params.put("ver", "5");
        addCommonParams(params);
    }
}
