package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

/**
 * Whether this device runs the live makeup camera too slowly, judged from the stored benchmark.
 * The cameras call refresh after a benchmark result is saved and ask isLowPerformance before
 * showing their performance hint.
 */
public final class CameraPerformance {
    /**
     * Frames a second under which the live preview counts as slow; the live camera's own
     * low-frame-rate hint uses the same rate.
     */
    private static final float LOW_FPS = 10f;

    private static volatile boolean lowPerformance;

    private CameraPerformance() {
    }

    /**
     * Re-reads the benchmark. The preview runs at the slower of its CPU and GPU stages; a stage
     * that was not measured (0) does not count.
     */
    public static void refresh() {
        final float cpuFps = QuickLaunchPreferenceHelper.QuickLaunchSettings.getCpuFps();
        final float gpuFps = QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuFps();
        float fps = Float.MAX_VALUE;
        if (cpuFps > 0) {
            fps = cpuFps;
        }
        if (gpuFps > 0) {
            fps = Math.min(fps, gpuFps);
        }
        lowPerformance = fps < LOW_FPS;
    }

    public static boolean isLowPerformance() {
        return lowPerformance;
    }
}
