/*
 * Collects camera frame-rate and timing figures through a fluent Builder. Its send creates the
 * event, which merges the builder's entries over the version map and passes them on. Each with*
 * call writes one or two string entries, so a later call with the same key replaces the earlier
 * value. Device maker and model are filled in when the Builder is made.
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

public final class MakeupCamFpsEvent extends BaseEvent {

    private MakeupCamFpsEvent(final MakeupCamFpsEvent.Builder builder) {
        super("YMK_MakeupCam_FPS", "4");

        final Map<String, String> params = buildVersionMap();
        // putAll runs after buildVersionMap, so a builder key that matches a version-map key wins.
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public static final class Builder {

        /**
         * Wrapped so each single put locks the map.
         */
        private final Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());
        /**
         * One fraction digit, rounded half up, with a '.' separator whatever the default locale;
         * 12.25f gives "12.3" and 7f gives "7.0".
         */
        private final DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

        public Builder() {
            this.params.put("manufacturer", Build.MANUFACTURER);
            this.params.put("model", Build.MODEL);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        public MakeupCamFpsEvent.Builder withLookGuid(final String lookGuid) {
            this.params.put("look_guid", lookGuid);
            return this;
        }

        /**
         * "photo" is the only mode value this Builder can set.
         */
        public MakeupCamFpsEvent.Builder withPhotoMode() {
            putMode("photo");
            return this;
        }

        private void putMode(final String mode) {
            this.params.put("mode", mode);
        }

        public MakeupCamFpsEvent.Builder withFps(final float fps) {
            this.params.put("fps", decimalFormat.format(fps));
            return this;
        }

        /**
         * Both sizes are stored as plain decimal integers, e.g. 1280 and 720 become "1280" and
         * "720".
         */
        public MakeupCamFpsEvent.Builder withResolution(final int width, final int height) {
            this.params.put("res_width", Integer.toString(width));
            this.params.put("res_height", Integer.toString(height));
            return this;
        }

        public MakeupCamFpsEvent.Builder withFacing(final boolean back) {
            this.params.put("facing", back ? "back" : "front");
            return this;
        }

        public MakeupCamFpsEvent.Builder withProcessingTime(final float processingTime) {
            this.params.put("processing_time", decimalFormat.format(processingTime));
            return this;
        }

        public MakeupCamFpsEvent.Builder withGpuProcessingTime(final float gpuProcessingTime) {
            this.params.put("gpu_processing_time", decimalFormat.format(gpuProcessingTime));
            return this;
        }

        public MakeupCamFpsEvent.Builder withCpuProcessingTime(final float cpuProcessingTime) {
            this.params.put("cpu_processing_time", decimalFormat.format(cpuProcessingTime));
            return this;
        }

        /**
         * Each call builds and sends a new event from the current entries, so repeated calls send
         * repeated events.
         */
        public void send() {
            new MakeupCamFpsEvent(this).send();
        }
    }
}
