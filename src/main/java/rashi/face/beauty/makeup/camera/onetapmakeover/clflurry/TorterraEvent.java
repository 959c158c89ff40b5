/*
 * Sends a launch event whose Builder starts with fixed launch and version entries plus two values
 * read from YMKTorterraProvider. Callers can add accuracy, availability and two color entries
 * before send.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.heartbeat.YMKTorterraProvider;

public class TorterraEvent extends BaseEvent {

    private TorterraEvent(Builder builder) {
        super("YMK_torterra");

        addCommonParams(builder.getParams());
    }

    public static final class Builder {

        private final Map<String, String> params = new HashMap<>();

        public Builder() {
            params.put("launch", "yes");
            // Read from the provider's LazyInitInfo singleton when the Builder is created, not at
            // send time.
            params.put("size1", YMKTorterraProvider.LazyInitInfo.INSTANCE.macAddress);
            params.put("ver", "4");
            params.put("user_idfa_limited", YMKTorterraProvider.getAdTrackingLimited());
        }

        public Builder withAccuracy(final String accuracy) {
            params.put("accuracy",  accuracy);
            return this;
        }

        public Builder withAvailable(final boolean available) {
            // Stored through BaseEvent.yesNo rather than as "true" or "false".
            params.put("available", BaseEvent.yesNo(available));
            return this;
        }

        public Builder withColor1(final String color1) {
            params.put("color1",  color1);
            return this;
        }

        public Builder withColor2(final String color2) {
            params.put("color2",  color2);
            return this;
        }

        /**
         * Returns the builder's own map, not a copy, so the event is built from exactly what the
         * with* calls wrote.
         */
        Map<String, String> getParams() {
            return params;
        }

        public void send() {
            new TorterraEvent(this).send();
        }
    }
}
