/*
 * Reports hair store actions as "YMK_Hair_Store" events at "ver" "2". The source is a static field
 * shared by every event; it defaults to DEEP_LINK and stays in effect until setSource changes it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKHairStoreEvent extends BaseEvent {
    public enum Operation {
        /**
         * SHOW is the only operation that adds extra parameters, the network status; every other
         * operation inherits the empty addParams.
         */
        SHOW("show") {
            @Override
            public void addParams(Map<String, String> params) {
                addNetworkStatus(params);
            }
        },
        DOWNLOAD("download"),
        INFORMATION("information"),
        USE("use");

        final String name;

        Operation(String path) {
            this.name = path;
        }

        public String getValue() {
            return name;
        }

        public void addParams(Map<String, String> params) {
        }
    }

    public enum Source {
        DEEP_LINK("deep_link"),
        STORE("store"),
        FEATURE_ROOM("featureroom");

        final String name;

        Source(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }

    private static Source source = Source.DEEP_LINK;

    public static void setSource(Source source) {
        YMKHairStoreEvent.source = source;
    }

    public YMKHairStoreEvent(Operation operation) {
        super("YMK_Hair_Store");
        Map<String, String> params = new HashMap<>();
        operation.addParams(params);
        params.put("operation", operation.getValue());
        params.put("source", source.getValue());
        params.put("ver", "2");
        addCommonParams(params);
    }

    /**
     * This constructor adds the guid but never calls operation.addParams, so a SHOW sent this way
     * carries no network status.
     */
    public YMKHairStoreEvent(Operation operation, String faceId) {
        super("YMK_Hair_Store");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation.getValue());
        params.put("guid", faceId);
        params.put("source", source.getValue());
        params.put("ver", "2");
        addCommonParams(params);
    }
}
