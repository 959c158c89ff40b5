/*
 * Builds and sends the analytics event for the busy page shown while calling, with version "2". A
 * CallingBusyPageBuilder records the required operation and an optional brand id. send constructs
 * the event, which merges those entries over buildVersionMap's map and hands them to
 * addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class YMKOneToOneCallingBusyPageEvent extends BaseEvent {
    private YMKOneToOneCallingBusyPageEvent(CallingBusyPageBuilder builder) {
        super("YMK_1to1_calling_busy_page", "2");
        Map<String, String> params = buildVersionMap();
        //noinspection ConstantConditions
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public enum Operation {
        SHOW("show"),
        CALL_OTHER_BA("call_other_BA"),
        BUSY_REMINDER("busy_reminder"),
        EL_WEB_MESSAGE("el_web_message");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class CallingBusyPageBuilder {
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        public CallingBusyPageBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        /**
         * Optional. The "brand_id" key is absent unless this is called, and a later call
         * overwrites an earlier brand id. Returns this for chaining.
         */
        public CallingBusyPageBuilder setBrandId(String brandId) {
            params.put("brand_id", brandId);
            return this;
        }

        public void send() {
            new YMKOneToOneCallingBusyPageEvent(this).send();
        }
    }

}
