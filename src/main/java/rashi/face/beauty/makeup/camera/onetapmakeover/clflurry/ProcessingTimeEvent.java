/*
 * Collects processing timings, frame rate and capture details through a fluent Builder. Its send
 * builds the event, which lays the builder's entries over the version map for version "1". The
 * Builder records device maker and model as soon as it is made, and every with* method overwrites
 * its key if called again.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.os.Build;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ProcessingTimeEvent extends BaseEvent {

    private ProcessingTimeEvent(final Builder builder) {
        super("YMK_Processing_Time", "1");

        final Map<String, String> params = buildVersionMap();
        // Builder entries are applied last, so they replace any version-map entry with the same
        // key.
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public static final class Builder {

        /**
         * A synchronized wrapper: every single put on it holds the map's lock.
         */
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());
        /**
         * Formats floats with exactly one decimal digit, rounding half up, and always uses '.';
         * 3.75f becomes "3.8" and 0.04f becomes "0.0".
         */
        private final DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

        public Builder() {
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        public Builder withLookGuid(final String lookGuid) {
            params.put("look_guid", lookGuid);
            return this;
        }

        /**
         * "photo" is the only mode the Builder can set.
         */
        public Builder withPhotoMode() {
            putMode("photo");
            return this;
        }

        private void putMode(final String mode) {
            params.put("mode", mode);
        }

        public Builder withFps(final float fps) {
            params.put("fps", decimalFormat.format(fps));
            return this;
        }

        /**
         * Width and height go in as decimal strings, e.g. 1920 and 1080 become "1920" and "1080".
         */
        public Builder withResolution(final int width, final int height) {
            params.put("res_width", Integer.toString(width));
            params.put("res_height", Integer.toString(height));
            return this;
        }

        public Builder withFacing(final boolean back) {
            params.put("facing", back ? "back" : "front");
            return this;
        }

        public Builder withProcessingTime(final float processingTime) {
            params.put("processing_time", decimalFormat.format(processingTime));
            return this;
        }

        public Builder withGpuProcessingTime(final float gpuProcessingTime) {
            params.put("gpu_processing_time", decimalFormat.format(gpuProcessingTime));
            return this;
        }

        public Builder withCpuProcessingTime(final float cpuProcessingTime) {
            params.put("cpu_processing_time", decimalFormat.format(cpuProcessingTime));
            return this;
        }

        /**
         * Builds a fresh event from the entries present at the moment of the call, so each call
         * sends one more event.
         */
        public void send() {
            new ProcessingTimeEvent(this).send();
        }
    }
}
