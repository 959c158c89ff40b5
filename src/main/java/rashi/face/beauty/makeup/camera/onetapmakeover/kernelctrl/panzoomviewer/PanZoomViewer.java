package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

/**
 * The photo viewer of the editor: it loads the current image from the engine, and pans and zooms
 * it with two fingers, by double tap steps or by zoom commands, within its scale limits. A touch
 * handler set on it sees each touch first.
 */
public class PanZoomViewer extends ImageViewer {

    /** Sees each touch before the viewer; returns true to take it. */
    public interface TouchHandler {
        boolean onTouch(PanZoomViewer viewer, MotionEvent event, ImageViewer.Limits currentLimits);
    }

    private final ScaleGestureDetector scaleDetector;
    private TouchHandler touchHandler;
    private SettableFuture<Boolean> readyFuture = SettableFuture.create();
    private final RectF watermarkClickRect = new RectF();
    private float lastX;
    private float lastY;
    private Long shownImageId;

    public PanZoomViewer(Context context) {
        this(context, null);
    }

    public PanZoomViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setTouchHandler(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    /** Loads the current image of the edit into the viewer. */
    public void loadBuffer(ImageLoader.BufferName name, ImageLoader.Options options) {
        final long imageId = StatusManager.getInstance().getImageId();
        if (!options.forceReload && bitmap != null && readyFuture.isDone()
                && shownImageId != null && shownImageId == imageId) {
            return;
        }
        final ImageLoader.LoadResult result = ImageLoader.load(imageId, name);
        if (result == null) {
            return;
        }
        setBitmap(result.bitmap);
        shownImageId = imageId;
        if (!readyFuture.set(true)) {
            readyFuture = SettableFuture.create();
            readyFuture.set(true);
        }
    }

    /** Done (true) once an image is shown. */
    public ListenableFuture<Boolean> getReadyFuture() {
        return readyFuture;
    }

    /** Where the image lies in the view, or null while none is shown. */
    public RectF getPosition() {
        if (bitmap == null) {
            return null;
        }
        final RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        info.zoomState.matrix.mapRect(rect);
        return rect;
    }

    /** The view rect whose tap opens the watermark; empty while no watermark is shown. */
    public RectF getWatermarkClickRect() {
        return new RectF(watermarkClickRect);
    }

    /** Back to the fitted placement. */
    public void resetZoom() {
        resetFit();
        invalidate();
    }

    /**
     * Zooms as the command says; done, if given, runs when the zoom has been made.
     */
    public void applyCommand(final ZoomCommand command, final Runnable done) {
        final float from = command.fromScale < 0 ? info.zoomState.getScale() : command.fromScale;
        final float to = clampScale(command.scale);
        final PointF center = command.center;
        if (!command.animated || command.duration <= 0) {
            zoomTo(to, center);
            if (done != null) {
                done.run();
            }
            return;
        }
        zoomTo(from, center);
        final PointF middle = new PointF(getWidth() / 2f, getHeight() / 2f);
        final ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(command.duration);
        animator.setInterpolator(command.smooth ? new AccelerateDecelerateInterpolator() : new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomTo((Float) animation.getAnimatedValue(), middle);
                if (done != null && animation.getAnimatedFraction() >= 1.0f) {
                    done.run();
                }
            }
        });
        animator.start();
    }

    /** Scales to the scale with the view point brought to the middle of the view. */
    private void zoomTo(float scale, PointF viewPoint) {
        final Matrix inverse = new Matrix();
        info.zoomState.matrix.invert(inverse);
        final float[] imagePoint = {viewPoint.x, viewPoint.y};
        inverse.mapPoints(imagePoint);
        info.zoomState.matrix.setScale(scale, scale);
        info.zoomState.matrix.postTranslate(getWidth() / 2f - imagePoint[0] * scale, getHeight() / 2f - imagePoint[1] * scale);
        invalidate();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        final float scale = info.zoomState.getScale();
        final float target = clampScale(scale * factor);
        info.zoomState.matrix.postScale(target / scale, target / scale, focusX, focusY);
        invalidate();
    }

    private float clampScale(float scale) {
        return Math.max(info.zoomState.minScale, Math.min(info.zoomState.maxScale, scale));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchHandler != null
                && touchHandler.onTouch(this, event, new ImageViewer.Limits(info.zoomState.minScale, info.zoomState.maxScale))) {
            return true;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    info.zoomState.matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                final int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }
}
