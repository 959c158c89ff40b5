/*
 * Reports hair camera preview page actions as "YMK_HairCam_Previewpage" events with "ver" "1". The
 * chosen Operation writes its string as "operation", and the map then goes to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKHairCamPreviewpage extends BaseEvent {
    public enum Operation {
        SHOW("show"),
        RETAKE("retake"),
        MAKEUP("makeup"),
        SAVE("save"),
        SHARE("share");

        final String name;

        private Operation(String name) {
            this.name = name;
        }

        public void addParams(Map<String, String> params) {
            params.put("operation", name);
        }
    }

    public YMKHairCamPreviewpage(Operation operation) {
        super("YMK_HairCam_Previewpage");
        Map<String, String> params = new HashMap<>();
        operation.addParams(params);
        params.put("ver", "1");
        addCommonParams(params);
    }
}
