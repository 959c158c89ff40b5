/*
 * Builds and sends the "YMK_Setting" analytics event. A Builder holding one Operation is
 * submitted, which constructs the event and sends it. The constructor builds version "2"
 * parameters from the operation name and then merges the builder's map.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKSettingEvent extends BaseEvent {
    public enum Operation {
        SHOW("show"),
        TUTORIAL("tutorial");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public final static class Builder {
        private final Operation operation;
        Map<String, String> params = new HashMap<String, String>();

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public void submit() {
            new YMKSettingEvent(this).send();
        }
    }

    public YMKSettingEvent(Builder builder) {
        super("YMK_Setting");
        // The builder map is applied after the version parameters, so the builder wins on a shared
        // key.
        Map<String, String> params = buildVersionParams("2", builder.operation.getName());
        params.putAll(builder.params);
        addCommonParams(params);
    }

}
