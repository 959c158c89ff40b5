/*
 * Builds YMK_LiveCam_Previewpage events for the capture preview page; the operation name and ver=2
 * go into a new map that is handed to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKLiveCamPreviewpage extends BaseEvent {
    public YMKLiveCamPreviewpage(final Operation op) {
        super("YMK_LiveCam_Previewpage");

        final Map<String, String> params = new HashMap<>();

        op.addTo(params);

        params.put("ver", "2");

        addCommonParams(params);
    }

    public enum Operation {
        SHOW("show"),
        RETAKE("retake"),
        MAKEUP("makeup"),
        SAVE("save"),
        SHARE("share"),
        COLLAGE("collage");

        final String name;

        Operation(final String name) {
            this.name = name;
        }

        /**
         * Writes only the operation name; no other keys are added.
         */
        public void addTo(final Map<String, String> p) {
            p.put("operation", name);
        }
    }
}
