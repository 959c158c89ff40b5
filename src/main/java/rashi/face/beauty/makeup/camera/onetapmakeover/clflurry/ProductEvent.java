/*
 * Builds and sends a product click event through a fluent Builder. The Builder's map starts with
 * FeatureName, each with-method adds one key, and build() creates the private event and sends it.
 * The event starts from buildVersionMap() and copies the builder's entries over it, so a builder
 * key replaces a same-named version key, then adds common params.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ProductEvent extends BaseEvent {
    public static final class Builder {
        private final String featureName;
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<>());

        public Builder(YMKFeatures.EventFeature featureName) {
            this.featureName = featureName.getName();
            params.put("FeatureName", this.featureName);
        }

        public Builder withSkuGuid(String skuGuid) {
            params.put("sku_guid", skuGuid);
            return this;
        }

        public Builder withTwoColors() {
            // Key and value are the same string; a feature named lip gives lip_twocolors for both.
            params.put(featureName + "_twocolors", featureName + "_twocolors");
            return this;
        }

        public Builder withVendorCustomer(Map<String, Integer> vendor2ContentsNum,
                                          Map<String, String> vendor2Customer) {
            final String vendors = formatVendorMap(vendor2ContentsNum, vendor2Customer);
            // formatVendorMap never returns null, so only an empty summary is skipped.
            if (!vendors.isEmpty()) {
                params.put("vendor_customer", vendors);
            }
            return this;
        }

        /**
         * Each call creates and sends a new event, so calling it twice sends two.
         */
        public void build() {
            new ProductEvent(this).send();
        }
    }

    /**
     * Joins entries as vendor^customer:count with ", " between them, in the count map's iteration
     * order; {A=3} with A mapped to X gives A^X:3. A vendor absent from vendor2Customer prints
     * null as its customer, and either map being null yields an empty string.
     */
    private static String formatVendorMap(Map<String, Integer> vendor2ContentsNum,
                                          Map<String, String> vendor2Customer) {
        StringBuilder sb = new StringBuilder();

        if (vendor2ContentsNum != null && vendor2Customer != null) {
            for (Map.Entry<String, Integer> entry : vendor2ContentsNum.entrySet()) {
                final String vendor = entry.getKey();
                final Integer entryNum = entry.getValue();

                if (sb.length() > 0) sb.append(", ");

                final String customer = vendor2Customer.get(vendor);

                sb.append(vendor).append("^").append(customer).append(":").append(entryNum);
            }
        }

        return sb.toString();
    }

    private ProductEvent(Builder builder) {
        super("YMK_Click_LiveCam_Brand_Product", "1");

        Map<String, String> params = buildVersionMap();

        params.putAll(builder.params);

        addCommonParams(params);
    }
}
