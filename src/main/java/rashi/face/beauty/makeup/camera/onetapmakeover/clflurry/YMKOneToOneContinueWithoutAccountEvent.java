/*
 * Builds and sends the analytics event for the continue-without-account prompt. The builder holds
 * only the chosen operation. send constructs the event, which lays that entry over
 * buildVersionMap's map and registers the result through addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class YMKOneToOneContinueWithoutAccountEvent extends BaseEvent {
    private YMKOneToOneContinueWithoutAccountEvent(ContinueWithoutAccountBuilder builder) {
        super("YMK_1to1_Continue_Without_Account", "1");
        Map<String, String> params = buildVersionMap();
        //noinspection ConstantConditions
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public enum Operation {
        SHOW("show"),
        REGISTER("register"),
        CONTINUE("continue");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class ContinueWithoutAccountBuilder {
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        /**
         * The operation is the only parameter this builder ever sets.
         */
        public ContinueWithoutAccountBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        public void send() {
            new YMKOneToOneContinueWithoutAccountEvent(this).send();
        }
    }

}
