/*
 * Decides which camera features the device may use, from total memory in KB, the Android SDK
 * level, the device exclusion checks and the quick-launch preferences. isHighEndDevice and
 * supportsFastCamera work this out again on every call. The low-performance flag is different:
 * updateLowPerformance computes it and stores it in a static field, and isLowPerformance only
 * reads that field. Callers must therefore run updateLowPerformance first, or isLowPerformance
 * returns false.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.os.Build;

import com.pf.common.android.DeviceUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class CameraFeatures {

    /**
     * Cached result of updateLowPerformance, shared by all callers. It is false until that method
     * first runs.
     */
    private static boolean lowPerformance = false;

    public static boolean isHighEndDevice() {
        Integer totalMem = DeviceUtils.getTotalMemoryKb();
        // The device must be on the supported list and also not excluded. Memory is checked
        // separately below.
        boolean hasHighEndDeviceCode = com.pf.makeupcam.utility.DeviceCompat.supported
                && !com.pf.makeupcam.utility.DeviceCompat.isExcludedDevice();
        // A null total counts as too little memory; the same 1000000 threshold as
        // supportsFastCamera, in KB.
        boolean hasMemory = totalMem != null && totalMem >= 1000000;

        return hasHighEndDeviceCode && hasMemory;
    }

    /**
     * Fast camera feature checker
     * @return true if the device supports the fast camera, false otherwise
     */
    public static boolean supportsFastCamera() {
        Integer totalMem = DeviceUtils.getTotalMemoryKb();
        boolean hasMemory = totalMem != null && totalMem >= 1000000;
        // Needs API 23 or later and a device on neither exclusion list. The user's fast-camera
        // disable preference is checked last, in the return.
        boolean supportedDevice = 23 <= Build.VERSION.SDK_INT && !com.pf.makeupcam.utility.DeviceCompat.isExcludedDevice()
                && !com.pf.makeupcam.utility.DeviceCompat.isFastCameraExcluded();
        return supportedDevice && hasMemory && !QuickLaunchPreferenceHelper.CameraSettings.isFastCameraDisabled();
    }

    public static void updateLowPerformance() {
        boolean quickLaunchOn =
                QuickLaunchPreferenceHelper.QuickLaunchSettings.isBenchmarkDone();
        float megaPixel;
        // The facing preference picks the back or front camera's stored megapixel value. That
        // value only matters once the benchmark is done.
        if (PreferenceHelper.getBoolean(
                "CAMERA_SETTING_CAMERA_FACING_BACK",
                false))
            megaPixel =
                    QuickLaunchPreferenceHelper.QuickLaunchSettings.getBackCameraMegaPixel();
        else
            megaPixel =
                    QuickLaunchPreferenceHelper.QuickLaunchSettings.getFrontCameraMegaPixel();
        // With no benchmark, memory decides. For example, 1,500,000 KB counts as low performance
        // and 1,500,001 KB does not. A null total also gives false.
        if (!quickLaunchOn) {
            Integer totalMemoryKb = DeviceUtils.getTotalMemoryKb();
            if (totalMemoryKb != null && totalMemoryKb <= 1500000) {
                lowPerformance = true;
            } else {
                lowPerformance = false;
            }
        } else {
            // use the quick-launch benchmark result (mega-pixel < 10 means low performance)
            if (megaPixel < 10) {
                lowPerformance = true;
            } else {
                lowPerformance = false;
            }
        }
    }

    public static boolean isLowPerformance() {
        return lowPerformance;
    }

    /**
     * True on API 21 and above.
     */
    public static boolean isLollipopOrLater() {
        return 21 <= Build.VERSION.SDK_INT;
    }
}
