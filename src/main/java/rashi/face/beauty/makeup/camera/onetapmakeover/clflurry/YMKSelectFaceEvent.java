/*
 * Builds and sends the "YMK_Select_Face" analytics event. A caller creates a Builder with one
 * Operation and calls submit, which constructs the event and sends it. The constructor turns the
 * operation's lowercase name into version "1" parameters and then adds the common parameters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKSelectFaceEvent extends BaseEvent {
    public enum Operation {
        SHOW("show"),
        CONFIRM("confirm"),
        CANCEL("cancel"),
        ADD_FACE_ICON("add_face_icon"),
        CLICK_TO_ADD_FACE("click_to_add_face");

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
            new YMKSelectFaceEvent(this).send();
        }
    }

    public YMKSelectFaceEvent(Builder builder) {
        super("YMK_Select_Face");
        // Builder params are merged after the version parameters, so if the builder map and the
        // version parameters share a key, the builder's value is the one kept.
        Map<String, String> params = buildVersionParams("1", builder.operation.getName());
        params.putAll(builder.params);
        addCommonParams(params);
    }

}
