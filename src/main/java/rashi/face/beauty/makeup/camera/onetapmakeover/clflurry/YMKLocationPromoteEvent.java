/*
 * Builds YMK_Location_Promote events through PromoteBuilder. The builder starts its map with ver=1
 * and can add popup_times. Its send method creates the private event, which writes the operation
 * into that same map and passes it to addParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

final public class YMKLocationPromoteEvent extends BaseEvent {

    /**
     * YMK_Location_Promote
     */

    private YMKLocationPromoteEvent(final PromoteBuilder builder) {
        super("YMK_Location_Promote");

        final Map<String, String> p = builder.params;

        builder.operation.addTo(p);

        addParams(p);
    }

    /**
     * Overrides the BaseEvent skipInitialSource hook to return true for this event.
     */
    @Override
    boolean skipInitialSource() {
        return true;
    }

    final public static class PromoteBuilder {
        private final Operation operation;
        private final Map<String, String> params = new HashMap<>();

        public PromoteBuilder(final Operation operation) {
            this.operation = operation;
            this.params.put("ver", "1");
        }

        /**
         * Stores the popup count as a decimal string; a second call overwrites the first value.
         */
        public PromoteBuilder setPopupTimes(final long times) {
            params.put("popup_times", String.valueOf(times));
            return this;
        }

        /**
         * Each call constructs and sends a new event from this builder's map.
         */
        public void send() {
            new YMKLocationPromoteEvent(this).send();
        }
    }

    public enum Operation {
        CANCEL("cancel"),
        OK("ok"),
        SHOW("show");

        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        public void addTo(final Map<String, String> params) {
            params.put("operation", name);
        }
    }
}
