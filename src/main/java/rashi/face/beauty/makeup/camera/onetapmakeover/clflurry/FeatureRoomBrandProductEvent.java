/*
 * Builds a brand product click event through its Builder, whose map starts with the feature name.
 * track() places that map after a "ver" of "1" and sends it. HairCamBrandListEvent also uses
 * formatVendorCustomer.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.Nullable;

import com.pf.ymk.model.YMKFeatures;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FeatureRoomBrandProductEvent extends BaseEvent {

    private FeatureRoomBrandProductEvent(Builder builder) {
        super("YMK_Click_FeatureRoom_Brand_Product", "1");

        Map<String, String> params = buildVersionMap();
        params.putAll(builder.params);

        addCommonParams(params);
    }

    /**
     * Returns "" if either map is null or the vendor map is empty. Each vendor entry becomes
     * key^name:count, joined by ", " in the vendor map's iteration order, and a vendor missing
     * from customerCount shows its name as "null". For example, {v1=3} and {v1="Shop"} give
     * "v1^Shop:3".
     */
    static String formatVendorCustomer(@Nullable Map<String, Integer> vendorCount, @Nullable Map<String, String> customerCount) {
        StringBuilder s = new StringBuilder();
        if (vendorCount == null || customerCount == null) {
            return s.toString();
        }

        for (Map.Entry<String, Integer> entry : vendorCount.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();
            if (s.length() > 0)
                s.append(", ");

            String name = customerCount.get(key);
            s.append(key).append("^").append(name).append(":").append(value);
        }

        return s.toString();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        /**
         * Synchronized so that setters called from different threads do not corrupt the map.
         */
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());
        private final String featureName;

        public Builder(YMKFeatures.EventFeature feature) {
            this.featureName = feature.getName();
            params.put("FeatureName", this.featureName);
        }

        public Builder setSkuGuid(String skuGuid) {
            params.put("sku_guid", skuGuid);
            return this;
        }

        /**
         * Key and value are the same string; a feature named "Blush" gives "Blush_twocolors" for
         * both.
         */
        public Builder markTwoColors() {
            params.put(featureName + "_twocolors", featureName + "_twocolors");
            return this;
        }

        public FeatureRoomBrandProductEvent.Builder setVendorCustomer(@Nullable Map<String, Integer> vendorCount, @Nullable Map<String, String> customerCount) {
            String vendorCustomer = formatVendorCustomer(vendorCount, customerCount);
            // An empty result leaves the key out.
            if(!vendorCustomer.isEmpty())
                params.put("vendor_customer", vendorCustomer);
            return this;
        }

        /**
         * Each call builds and sends a new event from the builder's current map.
         */
        public void track() {
            FeatureRoomBrandProductEvent event = new FeatureRoomBrandProductEvent(this);
            event.send();
        }
    }
}
