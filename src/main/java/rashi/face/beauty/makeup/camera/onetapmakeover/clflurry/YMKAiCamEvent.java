/*
 * Sends a YMK_AI_Cam event, version "1", whose only operation-specific field is the operation
 * string produced by buildOperationMap.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Map;

public class YMKAiCamEvent extends BaseEvent {

    public enum Operation {
        SHOW("show"),
        SNAP_POSTER("snap_poster"),
        /**
         * SCAN_SUCCESS is reported as "success", not as its constant name.
         */
        SCAN_SUCCESS("success");
        private final String name;
        Operation(String name) {
            this.name = name;
        }
    }

    public YMKAiCamEvent(final Operation operation) {
        super("YMK_AI_Cam", "1");
        final Map<String, String> fields = buildOperationMap(operation.name);
        addCommonParams(fields);
    }
}
