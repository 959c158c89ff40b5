/*
 * Builds and sends the analytics event for the ring-wait popup. A RingWaitPopupBuilder records the
 * required operation and an optional brand id. send constructs the event, which merges those
 * entries over buildVersionMap's map and registers them with addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class YMKOneToOneRingWaitPopupEvent extends BaseEvent {
    private YMKOneToOneRingWaitPopupEvent(RingWaitPopupBuilder builder) {
        super("YMK_1to1_ring_wait_popup", "1");

        Map<String, String> params = buildVersionMap();
        //noinspection ConstantConditions
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public enum Operation {
        SHOW("show"),
        HANG_UP("hang_up"),
        WAIT("wait");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class RingWaitPopupBuilder {
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        public RingWaitPopupBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        /**
         * Optional. No "brand_id" key is sent unless this is called, and a repeat call overwrites
         * the earlier value. Returns this for chaining.
         */
        public RingWaitPopupBuilder setBrandId(String brandId) {
            params.put("brand_id", brandId);
            return this;
        }

        public void send() {
            new YMKOneToOneRingWaitPopupEvent(this).send();
        }
    }

}
