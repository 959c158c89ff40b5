/*
 * Builds and sends the age-limit popup analytics event. A caller creates an AgeLimitPopupBuilder
 * with an Operation and calls send. That constructs the event, which copies the builder's
 * parameters over the map from buildVersionMap and registers the result with addCommonParams.
 * Because the builder map is added last, its keys replace any version-map entry with the same
 * name.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class YMKOneToOneAgeLimitPopupEvent extends BaseEvent {
    private YMKOneToOneAgeLimitPopupEvent(AgeLimitPopupBuilder builder) {
        super("YMK_1to1_Age_Limit_Popup", "1");
        Map<String, String> params = buildVersionMap();
        //noinspection ConstantConditions
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public enum Operation {
        SHOW("show"),
        AGREE_YES("agree_yes"),
        AGREE_NO("agree_no"),
        AGREE_NONE("agree_none");

        /**
         * The wire value written under the "operation" key.
         */
        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class AgeLimitPopupBuilder {
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        public AgeLimitPopupBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        public void send() {
            new YMKOneToOneAgeLimitPopupEvent(this).send();
        }
    }
}
