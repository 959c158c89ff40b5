/*
 * Sends a skin-care preview event through a Builder started by operation(), which always sets the
 * operation and version "7"; the page, picture count and acne-cam flag are optional.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SkincarePreviewEvent extends BaseEvent {

    private SkincarePreviewEvent(Map<String, String> params) {
        super("YMK_Skincare_Preview");

        addCommonParams(params);
    }

    public static Builder operation(final String operation){
        return new Builder(operation);
    }

    public static class Builder {

        private final Map<String, String> params = new HashMap<>();

        public Builder(final String operation) {
            params.put("operation", operation);
            params.put("ver", "7");
        }

        public Builder withPicNum(final long picNum) {
            // Stored as a decimal string, e.g. 3 becomes "3".
            params.put("pic_num", String.valueOf(picNum));
            return this;
        }

        public Builder withPage(final String page) {
            params.put("page", page);
            return this;
        }

        public Builder withAcneCamShow(boolean acne_cam_show) {
            // Stored through BaseEvent.yesNo rather than as "true" or "false".
            params.put("acne_cam_show", BaseEvent.yesNo(acne_cam_show));
            return this;
        }

        public void send() {
            // Passes the builder's own map, so each send call creates and sends a new event from
            // its current entries.
            new SkincarePreviewEvent(params).send();
        }
    }
}
