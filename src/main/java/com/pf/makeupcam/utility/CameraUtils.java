package com.pf.makeupcam.utility;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.Surface;

import java.util.List;

/**
 * Camera look-ups over android.hardware.Camera: which id has a facing, the facing and info of an
 * id, the focus modes a camera offers, and how the preview turns with the display.
 */
public final class CameraUtils {
    private static final SparseArray<Camera.CameraInfo> cameraInfos = new SparseArray<>();

    private CameraUtils() {
    }

    /** Reads every camera's info once, so the look-ups below don't go to the camera service. */
    public static void initialize(Activity activity) {
        synchronized (cameraInfos) {
            cameraInfos.clear();
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                getCameraInfo(id);
            }
        }
    }

    public static boolean isCameraSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        synchronized (cameraInfos) {
            Camera.CameraInfo info = cameraInfos.get(cameraId);
            if (info == null) {
                info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                cameraInfos.put(cameraId, info);
            }
            return info;
        }
    }

    /** The info of the first camera with the facing, or null when the device has none. */
    public static Camera.CameraInfo findCameraInfo(int facing) {
        final int id = findCameraId(facing);
        return id < 0 ? null : getCameraInfo(id);
    }

    /** The first camera with the facing; the first camera when no camera has it. */
    public static int getCameraId(int facing) {
        final int id = findCameraId(facing);
        return id < 0 ? 0 : id;
    }

    private static int findCameraId(int facing) {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            if (getCameraInfo(id).facing == facing) {
                return id;
            }
        }
        return -1;
    }

    public static int getCameraFacing(int cameraId) {
        return getCameraInfo(cameraId).facing;
    }

    public static boolean supportsContinuousPictureFocus(Camera.Parameters parameters) {
        return supportsFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public static boolean supportsAutoFocus(Camera.Parameters parameters) {
        return supportsFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /** Whether the camera's flash modes can be set: a back camera that lists more than "off". */
    public static boolean configureFlash(boolean facingBack, Camera.Parameters parameters) {
        final List<String> modes = parameters.getSupportedFlashModes();
        return facingBack && modes != null && modes.size() > 1;
    }

    private static boolean supportsFocusMode(Camera.Parameters parameters, String mode) {
        final List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(mode);
    }

    /**
     * Degrees to hand to Camera.setDisplayOrientation for a display rotation (Surface.ROTATION_*):
     * a front camera's preview is mirrored, so its sensor turn is undone the other way.
     */
    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        final int degrees;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        final Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Keeps the screen in its present orientation while the camera opens. */
    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Crops an NV21 frame of width x height in place to crop (even left and top): the crop's Y
     * rows, then its interleaved VU rows, from the start of data.
     */
    public static void cropNV21(byte[] data, int width, int height, Rect crop) {
        final int cropWidth = crop.width();
        int out = 0;
        for (int y = crop.top; y < crop.bottom; y++) {
            System.arraycopy(data, y * width + crop.left, data, out, cropWidth);
            out += cropWidth;
        }
        final int uvStart = width * height;
        for (int y = crop.top / 2; y < crop.bottom / 2; y++) {
            System.arraycopy(data, uvStart + y * width + (crop.left & ~1), data, out, cropWidth);
            out += cropWidth;
        }
    }

    /** The live cameras' lowest frame rate that a preview profile must hold. */
    private static final float TARGET_FPS = 15;

    /**
     * The preview profile that the camera of the facing holds at a device's frame rate (fps at
     * pixels): the largest one whose score reaches the target frame rate; null without a camera.
     */
    public static LiveMakeupBenchmark.ProfileSelection selectProfile(int facing, float fps, float pixels) {
        final int id = findCameraId(facing);
        if (id < 0) {
            return null;
        }
        final Camera camera = Camera.open(id);
        try {
            return LiveMakeupBenchmark.chooseSize(camera.getParameters().getSupportedPreviewSizes(), fps, pixels, TARGET_FPS);
        } finally {
            camera.release();
        }
    }

    /** A profile as the camera settings keep it: its preview size "WxH", "" for none. */
    public static String getProfileId(LiveMakeupBenchmark.ProfileSelection profile) {
        return profile == null || profile.size == null ? "" : profile.size.width + "x" + profile.size.height;
    }
}
