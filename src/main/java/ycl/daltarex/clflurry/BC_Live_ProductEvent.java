/*
 * Builds analytics events named "BC_Live_Product" at version "2". The ProductEventBuilder
 * constructor seeds an Event2.EventBuilder with the operation and with the process-wide
 * Event2.initialId and initialSource. Its setters then add the sku and live ids, and build returns
 * the finished Event2. Null or empty values are dropped silently by EventBuilder.put.
 */
package ycl.daltarex.clflurry;

import android.text.TextUtils;

public class BC_Live_ProductEvent {

    public enum Operation {

        show("show"),
        click_item("click_item"),
        try_it("try_it"),
        purchase("purchase");

        private final String value;

        Operation(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }

        final static String getOperationKey() {
            return "operation";
        }
    }

    public static class ProductEventBuilder extends EventBase{

        private Event2.EventBuilder eventBuilder;

        public ProductEventBuilder(Operation operation) {
            eventBuilder = new Event2.EventBuilder(
                "BC_Live_Product",
                "2"
            );
            eventBuilder.put(Operation.getOperationKey(), operation.getValue());
            // initialId has no default, so it is often absent. initialSource starts as
            // "direct_launch" in Event2, so it is usually present unless it was set to empty.
            if (!TextUtils.isEmpty(Event2.initialId)) {
                eventBuilder.put("initial_id", Event2.initialId);
            }
            if (!TextUtils.isEmpty(Event2.initialSource)) {
                eventBuilder.put("initial_source", Event2.initialSource);
            }
        }

        public ProductEventBuilder setSkuId(String skuId) {
            eventBuilder.put("sku_id", skuId);
            return this;
        }

        public ProductEventBuilder setLiveId(String liveId) {
            eventBuilder.put("live_id", liveId);
            return this;
        }

        public Event2 build() {
            return eventBuilder.build();
        }

    }
}
