/*
 * Builds and sends analytics events for actions taken during a call, with version "3". A
 * DuringTheCallBuilder starts from the required Operation and collects optional call details
 * through chainable setters. send constructs the event, which copies those parameters over the
 * version map and passes them to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class YMKOneToOneDuringTheCallEvent extends BaseEvent {
    private YMKOneToOneDuringTheCallEvent(DuringTheCallBuilder builder) {
        super("YMK_1to1_during_the_call", "3");
        Map<String, String> params = buildVersionMap();
        //noinspection ConstantConditions
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public enum Operation {
        END_CALL("end_call"),
        SWITCH_PIP("switch_pip"),
        SWITCH_CAM("switch_cam"),
        PANEL("panel"),
        MUTE("mute"),
        UNMUTE("unmute"),
        TURN_OFF_CAM("turn_off_cam"),
        TURN_ON_CAM("turn_on_cam"),
        SHOW("show"),
        CART("cart");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class DuringTheCallBuilder {
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        /**
         * The setters below are all optional and return this so they can be chained. A key whose
         * setter is never called is absent from the event.
         */
        public DuringTheCallBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        public DuringTheCallBuilder setBaId(String baId) {
            params.put("ba_id", baId);
            return this;
        }

        public DuringTheCallBuilder setBrandId(String brandId) {
            params.put("brand_id", brandId);
            return this;
        }

        public DuringTheCallBuilder setCallerBcId(String callerBcId) {
            params.put("caller_bc_id", callerBcId);
            return this;
        }

        public DuringTheCallBuilder setCallingId(String callingId) {
            params.put("calling_id", callingId);
            return this;
        }

        /**
         * The length arrives as text and is stored unchanged, with no format check here.
         */
        public DuringTheCallBuilder setLength(String length) {
            params.put("length", length);
            return this;
        }

        /**
         * true writes "ba" under "applier" and false writes "user".
         */
        public DuringTheCallBuilder setApplier(boolean isBa) {
            params.put("applier", isBa ? "ba" : "user");
            return this;
        }

        /**
         * Writes "yes" or "no" directly instead of going through BaseEvent.yesNo.
         */
        public DuringTheCallBuilder setTeachingMode(boolean isTeaching) {
            params.put("teaching_mode", isTeaching ? "yes" : "no");
            return this;
        }

        public void send() {
            new YMKOneToOneDuringTheCallEvent(this).send();
        }
    }

}
