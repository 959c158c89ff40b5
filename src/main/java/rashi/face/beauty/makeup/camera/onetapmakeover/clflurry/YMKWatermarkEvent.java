/*
 * Reports watermark removal or reappearance as a YMK_watermark event. Callers go through
 * WatermarkBuilder, whose send creates the private event, which passes version "2" and the
 * operation's text to buildVersionParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

public class YMKWatermarkEvent extends BaseEvent {
    public enum Operation {
        REMOVE("remove"),
        REAPPEAR("reappear");

        private final String name;

        Operation(@NonNull String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Private, so WatermarkBuilder.send is the only way to create it.
     */
    private YMKWatermarkEvent(@NonNull WatermarkBuilder watermarkEvent) {
        super("YMK_watermark");
        addCommonParams(buildVersionParams("2", watermarkEvent.operation.getName()));
    }

    public static final class WatermarkBuilder {
        @NonNull
        private final Operation operation;

        public WatermarkBuilder(@NonNull Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKWatermarkEvent(this).send();
        }
    }
}
