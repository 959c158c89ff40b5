package com.pf.makeupcam.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

import com.pf.common.PfCommon;

import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * What the live makeup can count on from this device: whether its GPU runs the high-end effects
 * (OpenGL ES 3.0), and whether the device is listed as one to keep off those effects or off the
 * fast camera. The lists are string arrays of "manufacturer model" entries, compared without case.
 */
public final class DeviceCompat {

    public static final boolean supported = supportsGles3();

    private DeviceCompat() {}

    private static boolean supportsGles3() {
        final ActivityManager manager = (ActivityManager) PfCommon.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo info = manager == null ? null : manager.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x30000;
    }

    public static boolean isExcludedDevice() {
        return isListed(R.array.live_makeup_excluded_devices);
    }

    public static boolean isFastCameraExcluded() {
        return isListed(R.array.fast_camera_excluded_devices);
    }

    private static boolean isListed(int arrayRes) {
        final String device = (Build.MANUFACTURER + " " + Build.MODEL).toLowerCase(Locale.US);
        for (String entry : PfCommon.getContext().getResources().getStringArray(arrayRes)) {
            if (device.equals(entry.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
