/*
 * Builds a "YMK_Heartbeat" event at version "2" from a builder whose map starts with the operation
 * and can gain a device id. send() builds the event and sends it at once.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class YMKHeartbeatEvent extends BaseEvent {
    public enum Operation {
        FLUSH("flush");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class HeartbeatEventBuilder {
        /**
         * The map is wrapped with Collections.synchronizedMap, so individual puts from several
         * threads are serialized.
         */
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());

        public HeartbeatEventBuilder(Operation operation) {
            params.put("operation", operation.name);
        }

        public HeartbeatEventBuilder setDeviceId(String deviceId) {
            params.put("device_id", deviceId);
            return this;
        }

        public void send() {
            new YMKHeartbeatEvent(this).send();
        }
    }

    private YMKHeartbeatEvent(HeartbeatEventBuilder builder) {
        super("YMK_Heartbeat", "2");
        Map<String, String> params = buildVersionMap();
        // Builder entries are copied after buildVersionMap, so they replace any keys of the same
        // name that it produced.
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
