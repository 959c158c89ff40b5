package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Size;

import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;

/**
 * Measures the GPU once before the live camera first opens: renders for a moment, stores the
 * benchmark's score as the GPU rate (QuickLaunchSettings) and returns RESULT_OK. Leaving before
 * it ends returns RESULT_CANCELED, and the camera that asked for it closes.
 */
public class GpuBenchmarkActivity extends BaseFragmentActivity {
    static final String EXTRA_TRIGGER_SOURCE = "TRIGGER_SOURCE";

    /** Which screen asked for the benchmark (the ordinal goes in TRIGGER_SOURCE). */
    public enum Source {
        CAMERA
    }

    private LiveMakeupBenchmark benchmark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpu_benchmark);
        setResult(RESULT_CANCELED);
        GLSurfaceView view = findViewById(R.id.gpu_benchmark_view);
        benchmark = new LiveMakeupBenchmark(view, this::onScore, null);
        benchmark.startBenchmark();
    }

    static Source getSource(android.content.Intent intent) {
        int ordinal = intent.getIntExtra(EXTRA_TRIGGER_SOURCE, Source.CAMERA.ordinal());
        return ordinal >= 0 && ordinal < Source.values().length ? Source.values()[ordinal] : Source.CAMERA;
    }

    /** Called on the benchmark's thread with its score. */
    private void onScore(float gpuFps) {
        Log.d("GpuBenchmarkActivity", "gpu fps " + gpuFps);
        QuickLaunchSettings.saveSource(getSource(getIntent()).name());
        QuickLaunchSettings.saveBenchmark(QuickLaunchSettings.getCpuFps(), gpuFps, 0);
        QuickLaunchSettings.setBenchmarked();
        Globals.runOnUiThread(this::onBenchmarkDone);
    }

    private void onBenchmarkDone() {
        setResult(RESULT_OK);
        finish();
    }

    /** A benchmark's outcome as the cameras store it: screen size, frame rates, camera settings. */
    public static final class Result {
        public final Size screenSize;
        public final float cpuFps;
        public final float gpuFps;
        public final String frontSetting;
        public final String backSetting;

        Result(Builder builder) {
            screenSize = builder.screenSize;
            cpuFps = builder.cpuFps;
            gpuFps = builder.gpuFps;
            frontSetting = builder.frontSetting;
            backSetting = builder.backSetting;
        }

        public static final class Builder {
            private Size screenSize;
            private float cpuFps;
            private float gpuFps;
            private String frontSetting = "";
            private String backSetting = "";

            public Builder screenSize(Size size) {
                screenSize = size;
                return this;
            }

            public Builder cpuFps(float fps) {
                cpuFps = fps;
                return this;
            }

            public Builder gpuFps(float fps) {
                gpuFps = fps;
                return this;
            }

            public Builder frontSetting(String setting) {
                frontSetting = setting;
                return this;
            }

            public Builder backSetting(String setting) {
                backSetting = setting;
                return this;
            }

            public Result build() {
                return new Result(this);
            }
        }
    }
}
