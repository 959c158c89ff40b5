/*
 * Sends barcode-scan analytics in one of two ways. The direct constructor takes an operation and a
 * barcode, while a Builder can also add store, customer, campaign and item-guid fields. Both paths
 * write ver "2" and pass the map to addParams rather than addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public final class YMKBarcodeScanEvent extends BaseEvent {

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * This constructor sets no operation and no barcode, so an event built this way carries
         * only ver and whatever the setters add.
         */
        public Builder() {
        }

        public Builder(YMKBarcodeScanEvent.Operation operation, String barcode) {
            operation.addFields(params);
            params.put("barcode", barcode);
        }

        public Builder setStoreId(final String storeId) {
            params.put("store_id", storeId);
            return this;
        }

        public Builder setCustomerId(final String customerId) {
            params.put("customer_id", customerId);
            return this;
        }

        public Builder setCampaignId(final String campaignId) {
            params.put("campaign_id", campaignId);
            return this;
        }

        public Builder setItemGuid(String itemType, String itemGuid) {
            // The key is built from the item type; for example, itemType "lipstick" gives
            // "lipstick_item_guid", so each type adds its own key.
            params.put(itemType + "_item_guid", itemGuid);
            return this;
        }

        public void send() {
            new YMKBarcodeScanEvent(this).send();
        }
    }

    public enum Operation {
        SUCCESS("success"),
        FAILED("failed");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        void addFields(Map<String, String> fields) {
            fields.put("operation", name);
        }
    }

    private YMKBarcodeScanEvent(YMKBarcodeScanEvent.Builder builder) {
        super("YMK_BarcodeScan");
        final Map<String, String> fields = new HashMap<>();
        // ver is put first, so a builder key named ver would replace it.
        fields.put("ver", "2");
        fields.putAll(builder.params);
        addParams(fields);
    }

    /**
     * Produces the same fields as the Builder path when only the operation and barcode are given.
     */
    public YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation operation, String barcode) {
        super("YMK_BarcodeScan");
        final Map<String, String> fields = new HashMap<>();
        operation.addFields(fields);
        fields.put("barcode", barcode);
        fields.put("ver", "2");
        addParams(fields);
    }
}
