/*
 * Collects benchmark results in a Builder and sends them as one event. The event puts a literal
 * "ver" of "1" and then copies the builder's map, because the one-argument constructor leaves the
 * version null. send() sends whatever was set, while build() sends only once both frame rates are
 * set.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public final class BenchmarkResultEvent extends BaseEvent {

    private BenchmarkResultEvent(Builder builder) {
        super("YMK_BENCHMARK_RESULT");

        Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.putAll(builder.params);
        addCommonParams(params);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();
        /**
         * -1 marks a rate as not yet set; build() checks for negative values.
         */
        private float gpuFps = -1.0f;
        private float cpuFps = -1.0f;

        /**
         * Every builder starts with the device manufacturer and model.
         */
        public Builder() {
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
        }

        public Builder setGpuFps(float gpuFps) {
            this.gpuFps = gpuFps;
            params.put("gpu_fps" , Float.toString(gpuFps));
            return this;
        }

        public Builder setCpuFps(float cpuFps) {
            this.cpuFps = cpuFps;
            params.put("cpu_fps" , Float.toString(cpuFps));
            return this;
        }

        /**
         * The result of a benchmark run outside the app's own fps test, sent by send().
         */
        public Builder setResult(String result) {
            params.put("result", result);
            return this;
        }

        public Builder setDetail(String detail) {
            params.put("detail", detail);
            return this;
        }

        public Builder setDuration(long durationMillis) {
            params.put("duration", String.valueOf(durationMillis));
            return this;
        }

        /**
         * Sends what was set, with or without the frame rates.
         */
        public void send() {
            new BenchmarkResultEvent(this).send();
        }

        /**
         * Skips sending if either rate is still negative. Otherwise it adds their minimum, so gpu
         * 30.0 and cpu 12.5 give min_fps "12.5". Each call sends a new event.
         */
        public void build() {
            if (gpuFps < 0.0f || cpuFps < 0.0f)
                return;

            params.put("min_fps", Float.toString(Math.min(gpuFps, cpuFps)));
            new BenchmarkResultEvent(this).send();
        }
    }
}
