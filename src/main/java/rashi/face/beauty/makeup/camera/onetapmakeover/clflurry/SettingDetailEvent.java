/*
 * Sends a settings snapshot with photo quality and the GPS override state, using sendImmediately
 * instead of send.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.setting.PhotoQuality;

public class SettingDetailEvent extends BaseEvent{

    public SettingDetailEvent(final Builder builder) {
        super("Setting_Detail");

        addCommonParams(builder.getParams());
    }

    public static final class Builder {

        Map<String, String> params = new HashMap<>();

        public Builder(PhotoQuality photoQuality, boolean isGpsOverrideEnabled) {
            // name() stores the enum constant's declared name; a null photoQuality throws
            // NullPointerException here.
            params.put("photoQuality", photoQuality.name());
            // Stored as "true" or "false".
            params.put("gpsOnOff", String.valueOf(isGpsOverrideEnabled));
        }

        /**
         * Returns the builder's own map, not a copy.
         */
        Map<String, String> getParams() {
            return params;
        }

        public void send() {
            new SettingDetailEvent(this).sendImmediately();
        }
    }
}
