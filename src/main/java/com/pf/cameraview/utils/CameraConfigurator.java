/*
 * Picks and applies settings for the legacy android.hardware.Camera API. findFirstSupported is the
 * shared helper: it returns the first wanted value that the camera lists as supported, in the
 * order the values are given. prepareParameters and getFocusedParameters only build a Parameters
 * object, so the caller must still pass it to setParameters. configurePreview does the whole job
 * in one go: it sets the display rotation, picks a preview size with chooseOptimalSize, resizes
 * the target view to that size's aspect ratio, and then applies the parameters.
 */
package com.pf.cameraview.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class CameraConfigurator {

    /**
     * The result follows the order of needles, not of haystack, so callers list their preferences
     * first. A null haystack or no match gives null.
     */
    public static String findFirstSupported(Collection<String> haystack, String... needles) {
        if (haystack != null) {
            for (String spotted : needles) {
                if (haystack.contains(spotted))
                    return spotted;
            }
        }
        return null;
    }

    /**
     * The result is not applied to the camera; the caller must hand it to camera.setParameters.
     */
    public static Camera.Parameters prepareParameters(Camera camera) {
        Camera.Parameters params = camera.getParameters();

        applyFocusMode(params);
        disableAutoExposureLock(params);

        try {
            // A range of 0..0 means exposure compensation is not supported, so the value is reset
            // to 0 only when a range exists. Any failure is swallowed and leaves the parameters as
            // they were.
            if (params.getMaxExposureCompensation() != 0 || params.getMinExposureCompensation() != 0)
                params.setExposureCompensation(0);
        } catch (Throwable ignored) {
        }

        return params;
    }

    public static String chooseFocusMode(List<String> supported) {
        return findFirstSupported(supported,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_AUTO
        );
    }

    public static void applyFocusMode(Camera.Parameters params) {
        List<String> supported = params.getSupportedFocusModes();
        String chosen = chooseFocusMode(supported);
        // If none of the continuous or auto modes is supported, macro and then EDOF are tried. If
        // those fail too, the current focus mode stays.
        if (chosen == null) {
            chosen = findFirstSupported(supported,
                    Camera.Parameters.FOCUS_MODE_MACRO,
                    Camera.Parameters.FOCUS_MODE_EDOF
            );
        }
        if (chosen != null)
            params.setFocusMode(chosen);
    }

    public static void disableAutoExposureLock(Camera.Parameters params) {
        try {
            if (params.isAutoExposureLockSupported())
                params.setAutoExposureLock(false);
        } catch (Throwable ignored) {
        }
    }


    public static Camera.Parameters getFocusedParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        applyFocusMode(parameters);
        return parameters;
    }

    public static void configurePreview(int cameraId, Camera camera, View targetView) {
        ImageParameters imageParameters = new ImageParameters();

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        WindowManager manager = (WindowManager) targetView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        int currentOrientation = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_0: currentOrientation = 0; break;
            case Surface.ROTATION_90: currentOrientation = 90; break;
            case Surface.ROTATION_180: currentOrientation = 180; break;
            case Surface.ROTATION_270: currentOrientation = 270; break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the angle is counted the other way. For example,
            // sensor 270 with display 90 gives (360 - 0) % 360 = 0, while a back camera with
            // sensor 90 and display 0 gives 90.
            imageParameters.displayOrientation = (360 - (info.orientation + currentOrientation) % 360) % 360;
        } else { // back-facing
            imageParameters.displayOrientation = (info.orientation - currentOrientation + 360) % 360;
        }
        imageParameters.screenRotation = currentOrientation;

        camera.setDisplayOrientation(imageParameters.displayOrientation);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size optimalSize = chooseOptimalSize(parameters.getSupportedPreviewSizes(), targetView.getWidth(), targetView.getHeight());
        // Throws NullPointerException when the camera reports no preview sizes.
        Objects.requireNonNull(optimalSize);
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);

        // Floating-point compare to handle e.g. (w,h) = (4000,3000) s.t. 1.333 < 1.777
        float previewScale;
        // The preview size is landscape-oriented, so in portrait its height/width is the on-screen
        // width/height. For example, 1920x1080 gives 0.5625.
        if (targetView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            previewScale = (float) optimalSize.width / optimalSize.height;
        } else {
            previewScale = (float) optimalSize.height / optimalSize.width;
        }
        // With scale 0.5625 and a 1080x2000 view, 0.54 < 0.5625, so the view becomes 1125x2000.
        // Otherwise the width is kept and the height is derived, centred in a FrameLayout.
        if ((float) targetView.getWidth() / targetView.getHeight() < previewScale) {
            // View is narrower than the preview, widen it to keep the aspect ratio
            targetView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(targetView.getHeight() * previewScale), targetView.getHeight(), Gravity.CENTER));
        } else {
            targetView.setLayoutParams(new FrameLayout.LayoutParams(targetView.getWidth(), Math.round(targetView.getWidth() / previewScale), Gravity.CENTER));
        }

        // Only continuous-picture is set here; if it is unsupported, the focus mode already in the
        // parameters stays.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);
    }

    /**
     * Given a view that is targetting a preview, finds the closest camera configuration.
     *
     * @param sizes List of sizes that are possible.
     * @param w The desired width of the view being used.
     * @param h The desired height of the view being used.
     * @return The camera preview size that is closest to the view.
     */
    private static Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h) {
        if (CollectionUtils.isEmpty(sizes)) {
            return null;
        }

        // Try to find an size match aspect ratio and size
        Camera.Size optimalSize = null;
        // The target ratio is always short side over long side, at most 1. For example, 1080x1920
        // gives 0.5625.
        double targetRatio = h > w ? (double) w / h : (double) h / w;
        double minDiff = Double.MAX_VALUE;
        double minRatioDiff = Double.MAX_VALUE;

        // The view's longer side, compared against each size's longer side.
        int targetLongSide = Math.max(w, h);
        double smallestDiff = Double.MAX_VALUE;

        // Find the size with the closest aspect ratio to target.
        for (Camera.Size size : sizes) {
            double ratio;
            if (size.width > size.height) {
                ratio = (double) size.height / size.width;
                // Ties in ratio difference are allowed so sizes with the same ratio can compete on
                // length. A strictly closer ratio resets minDiff, so the length contest starts
                // again for that ratio.
                if (Math.abs(ratio - targetRatio) <= minRatioDiff) {
                    if (Math.abs(ratio - targetRatio) < minRatioDiff)
                        minDiff = Double.MAX_VALUE;
                    minRatioDiff = Math.abs(ratio - targetRatio);
                    if (Math.abs(size.width - targetLongSide) < minDiff) {
                        // Only sizes whose long side is strictly shorter than the view's are
                        // taken. For a 1080x1920 view, 1920x1080 is skipped and 1280x720 is chosen
                        // with minDiff 640.
                        if (size.width < targetLongSide) {
                            optimalSize = size;
                            minDiff = Math.abs(size.width - targetLongSide);
                        }
                    }
                }
            } else {
                // Portrait or square sizes put width over height, so their ratio matches the
                // short/long target.
                ratio =  (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) <= minRatioDiff) {
                    if (Math.abs(ratio - targetRatio) < minRatioDiff)
                        minDiff = Double.MAX_VALUE;
                    minRatioDiff = Math.abs(ratio - targetRatio);
                    if (Math.abs(size.height - targetLongSide) < minDiff) {
                        if (size.height < targetLongSide) {
                            optimalSize = size;
                            minDiff = Math.abs(size.height - targetLongSide);
                        }
                    }
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // This runs when every size with a close ratio was at least as long as the view. It
            // then picks the closest ratio regardless of length, and keeps the first one on ties
            // because the test is strict.
            for (Camera.Size size : sizes) {
                if (size.width > size.height) {
                    double ratio = (double)size.height / size.width;
                    if (Math.abs(ratio - targetRatio) < smallestDiff) {
                        optimalSize = size;
                        smallestDiff = Math.abs(ratio - targetRatio);
                    }
                } else {
                    double ratio = (double)size.width / size.height;
                    if (Math.abs(ratio - targetRatio) < smallestDiff) {
                        optimalSize = size;
                        smallestDiff = Math.abs(ratio - targetRatio);
                    }
                }
            }
        }
        return optimalSize;
    }

}
