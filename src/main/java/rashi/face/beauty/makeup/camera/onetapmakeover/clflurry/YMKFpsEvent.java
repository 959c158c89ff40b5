/*
 * Collects the preview size, camera facing and frame rate in a Builder and sends them as one
 * event. The builder's keys are copied over buildVersionMap's map and then passed to addParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Event "YMK_Fps": the frame rate the live camera measured, with the preview size and the camera
 * that was used.
 */
public final class YMKFpsEvent extends BaseEvent {
    private YMKFpsEvent(Builder builder) {
        super("YMK_Fps", "1");
        Map<String, String> params = buildVersionMap();
        params.putAll(builder.params);
        addParams(params);
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder previewSize(int width, int height) {
            // For example, a width of 1280 and a height of 720 give "1280x720".
            params.put("preview_size", width + "x" + height);
            return this;
        }

        public Builder cameraFacingBack(boolean facingBack) {
            params.put("camera_facing", facingBack ? "back" : "front");
            return this;
        }

        public Builder fps(float fps) {
            // String.valueOf keeps the float's decimal form: 29.5f gives "29.5" and 30f gives
            // "30.0".
            params.put("fps", String.valueOf(fps));
            return this;
        }

        /**
         * Values that were never set are left out. Each call builds and sends a new event.
         */
        public void send() {
            new YMKFpsEvent(this).send();
        }
    }
}
