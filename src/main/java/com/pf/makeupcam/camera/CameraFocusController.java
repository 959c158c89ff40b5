package com.pf.makeupcam.camera;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

/**
 * Tap to focus on the camera preview: a tap turns into a focus and metering area of the camera,
 * starts an auto focus, shows the focus mark where the tap was and reports how it went.
 */
public class CameraFocusController implements CameraGestureHandler {
    public interface FocusCallback {
        void onFocusStarted();

        void onTouchFocus(PointF point);

        void onFocusSucceeded();

        void onFocusFailed();
    }

    /** ShutterSoundPlayer's id of the focus sound. */
    private static final int SOUND_FOCUS = 0;
    /** Half the side of the focus area, in the camera's -1000..1000 area units. */
    private static final int AREA_HALF_SIZE = 100;

    private final ShutterSoundPlayer soundPlayer;
    private final FocusAreaView focusArea;
    private FocusCallback focusCallback;
    private Camera camera;
    private boolean facingBack = true;
    private int displayRotation;
    private boolean previewMode;

    public CameraFocusController(ShutterSoundPlayer soundPlayer, FocusAreaView focusArea) {
        this.soundPlayer = soundPlayer;
        this.focusArea = focusArea;
    }

    public void setFocusCallback(FocusCallback focusCallback) {
        this.focusCallback = focusCallback;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /** Kept only: whether the preview waits for the shutter timer. */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
    }

    /** The degrees the preview is turned by on the display (Camera.setDisplayOrientation). */
    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    @Override
    public boolean onSingleTap(View view, MotionEvent event) {
        final Camera camera = this.camera;
        if (camera == null || view == null) {
            return false;
        }
        final PointF point = new PointF(event.getX(), event.getY());
        if (focusCallback != null) {
            focusCallback.onTouchFocus(point);
        }
        try {
            final Camera.Parameters parameters = camera.getParameters();
            final List<Camera.Area> areas = Collections.singletonList(
                    new Camera.Area(toCameraArea(point, view.getWidth(), view.getHeight()), 1000));
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            final List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);

            focusArea.setCenter(point.x, point.y);
            focusArea.showFocusing();
            if (focusCallback != null) {
                focusCallback.onFocusStarted();
            }
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    onFocusResult(success);
                }
            });
            return true;
        } catch (RuntimeException e) {
            Log.e("CameraFocusController", "onSingleTap", e);
            onFocusResult(false);
            return false;
        }
    }

    /** A long press does not focus. */
    @Override
    public void onLongPress(View view, MotionEvent event) {
    }

    private void onFocusResult(boolean success) {
        focusArea.showResult(success);
        if (success) {
            soundPlayer.play(SOUND_FOCUS);
        }
        if (focusCallback != null) {
            if (success) {
                focusCallback.onFocusSucceeded();
            } else {
                focusCallback.onFocusFailed();
            }
        }
    }

    /**
     * Maps a point of the preview view to the camera's area space (-1000..1000 on both axes),
     * undoing the display turn and, for a front camera, the mirroring.
     */
    private Rect toCameraArea(PointF point, int viewWidth, int viewHeight) {
        final Matrix toView = new Matrix();
        toView.setScale(facingBack ? 1 : -1, 1);
        toView.postRotate(displayRotation);
        toView.postScale(viewWidth / 2000f, viewHeight / 2000f);
        toView.postTranslate(viewWidth / 2f, viewHeight / 2f);
        final Matrix toCamera = new Matrix();
        toView.invert(toCamera);

        final float[] xy = {point.x, point.y};
        toCamera.mapPoints(xy);
        final int x = clamp(Math.round(xy[0]), -1000 + AREA_HALF_SIZE, 1000 - AREA_HALF_SIZE);
        final int y = clamp(Math.round(xy[1]), -1000 + AREA_HALF_SIZE, 1000 - AREA_HALF_SIZE);
        return new Rect(x - AREA_HALF_SIZE, y - AREA_HALF_SIZE, x + AREA_HALF_SIZE, y + AREA_HALF_SIZE);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
