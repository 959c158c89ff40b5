package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Pinch-to-zoom over the camera preview: a pinch scales the camera's zoom from the level it had
 * when the pinch began, within the camera's own zoom range.
 */
public class CameraZoomView extends View implements ScaleGestureDetector.OnScaleGestureListener {
    private Camera camera;
    private int maxZoom;
    private int zoomAtStart;
    private float scale = 1f;

    public CameraZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A null camera, or one without zoom, turns pinching off. */
    public void setCamera(Camera camera) {
        this.camera = camera;
        maxZoom = 0;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                maxZoom = parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
            } catch (RuntimeException e) {
                // A released camera has no parameters; pinching stays off.
            }
        }
    }

    /** Sets the zoom, clamped to 0..max; does nothing without a zoomable camera. */
    public void setZoomLevel(int level) {
        if (camera == null || maxZoom <= 0) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(Math.max(0, Math.min(maxZoom, level)));
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // The camera was released meanwhile.
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (camera == null || maxZoom <= 0) {
            return false;
        }
        try {
            zoomAtStart = camera.getParameters().getZoom();
        } catch (RuntimeException e) {
            return false;
        }
        scale = 1f;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scale *= detector.getScaleFactor();
        // Doubling the finger span adds the whole zoom range; halving it takes it away.
        setZoomLevel(Math.round(zoomAtStart + (float) (Math.log(scale) / Math.log(2)) * maxZoom));
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
