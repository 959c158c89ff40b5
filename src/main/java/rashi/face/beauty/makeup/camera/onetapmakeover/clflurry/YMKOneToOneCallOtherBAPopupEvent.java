/*
 * Builds and sends the analytics event for the popup that offers a call with another BA. The
 * builder starts with a required Operation and can take a brand id. Its send constructs the event,
 * which lays the builder's parameters over the version map and registers them through
 * addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class YMKOneToOneCallOtherBAPopupEvent extends BaseEvent {
    private YMKOneToOneCallOtherBAPopupEvent(CallOtherBAPopupBuilder builder) {
        super("YMK_1to1_call_other_BA_popup", "1");
        Map<String, String> params = buildVersionMap();
        //noinspection ConstantConditions
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public enum Operation {
        SHOW("show"),
        CALL_NOW("call_now");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class CallOtherBAPopupBuilder {
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        public CallOtherBAPopupBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        /**
         * Optional. If it is never called, no "brand_id" key is sent, and a second call replaces
         * the earlier value. Returns this, so calls can be chained before send.
         */
        public CallOtherBAPopupBuilder setBrandId(String brandId) {
            params.put("brand_id", brandId);
            return this;
        }

        public void send() {
            new YMKOneToOneCallOtherBAPopupEvent(this).send();
        }
    }

}
