/*
 * Adds touch panning, pinch zoom and a magnifying loupe to the base image view. Each touch goes
 * first to the handler from applySetting, and only touches it does not consume reach the scale
 * detector and single-finger panning. Every pan or zoom passes through clampPan and then changed,
 * which redraws and hands the visible image rectangle to the bird view if one is set. The loupe is
 * drawn from showLoupe until endDrag.
 */
package w.panzoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import ui.birdview.BirdView;

/**
 * An image view that pans with one finger and zooms with two. A touch handler set through
 * {@link #applySetting} sees each touch first; what it consumes does not pan. While the handler
 * drags something it can show a loupe, a magnified circle of the image around the finger.
 */
public class PanZoomView extends BaseImageView
{
    public interface TouchHandler
    {
        boolean onTouch(View view, MotionEvent event, BaseImageView.ViewState state);
    }

    /**
     * Zoom multiplies the fit scale, so 1 shows the whole image fitted and 8 is eight times that.
     */
    private static final float MAX_ZOOM = 8f;
    private static final float LOUPE_ZOOM = 2f;

    private final ScaleGestureDetector scaleDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private TouchHandler touchHandler;
    private BirdView birdView;
    private float lastX;
    private float lastY;
    private boolean loupeShown;
    private float loupeX;
    private float loupeY;
    private Bitmap loupeMarker;

    public PanZoomView(Context context)
    {
        this(context, null);
    }

    public PanZoomView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PanZoomView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // Applies the pinch factor and clamps it: zoom 6 times factor 1.5 gives 9, stored
                // as 8. The pan is clamped again because the visible half-extents change with the
                // scale.
                zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                clampPan();
                changed();
                return true;
            }
        });
    }

    public void applySetting(ViewSetting setting)
    {
        overlay = setting.overlay;
        if (overlay != null) {
            // As callback, this view receives the overlay's invalidateSelf and is the view that
            // toImageCoordinates resolves to.
            overlay.setCallback(this);
        }
        touchHandler = setting.touchHandler;
        invalidate();
    }

    public void setBirdView(BirdView birdView)
    {
        this.birdView = birdView;
        changed();
    }

    @Override
    public void setDrawingImage(Bitmap bitmap)
    {
        super.setDrawingImage(bitmap);
        changed();
    }

    /**
     * Pans the image just so much that the view point (x, y) stays inside the view's inner area.
     */
    public void panTo(int x, int y)
    {
        if (!isReady()) {
            return;
        }
        float margin = Math.min(getWidth(), getHeight()) * 0.1f;
        // The margin is a tenth of the shorter side. In a 1000x800 view the margin is 80, so x =
        // 30 gives dx = 50 and the image moves 50 view pixels right; dividing by the scale turns
        // that into image pixels.
        float dx = x < margin ? margin - x : x > getWidth() - margin ? getWidth() - margin - x : 0;
        float dy = y < margin ? margin - y : y > getHeight() - margin ? getHeight() - margin - y : 0;
        if (dx != 0 || dy != 0) {
            transX += dx / getScale();
            transY += dy / getScale();
            clampPan();
            changed();
        }
    }

    public void showLoupe(int x, int y, Bitmap marker)
    {
        loupeShown = true;
        loupeX = x;
        loupeY = y;
        loupeMarker = marker;
        invalidate();
    }

    public void endDrag()
    {
        loupeShown = false;
        loupeMarker = null;
        invalidate();
    }

    private void clampPan()
    {
        if (image == null) {
            return;
        }
        float halfW = getWidth() / 2f / getScale();
        float halfH = getHeight() / 2f / getScale();
        transX = clampAxis(transX, image.getWidth(), halfW);
        transY = clampAxis(transY, image.getHeight(), halfH);
    }

    /** Keeps the image covering the view on an axis, or centred where it is smaller. */
    private static float clampAxis(float t, int size, float half)
    {
        // An image that fits on this axis is centred. Otherwise t stays in [half - size, -half]:
        // size 1000 and half 250 give [-750, -250], and -250 puts the image's left edge on the
        // view's left edge.
        if (size <= 2 * half) {
            return -size / 2f;
        }
        return Math.max(half - size, Math.min(-half, t));
    }

    private void changed()
    {
        invalidate();
        if (birdView != null && image != null) {
            birdView.update(image, visibleImageRect());
        }
    }

    /** The part of the image the view shows, in image pixels. */
    private RectF visibleImageRect()
    {
        // Before layout the width or fit scale is still 0, so the whole image is reported instead
        // of dividing by zero.
        if (getWidth() == 0 || getScale() == 0) {
            return new RectF(0, 0, image.getWidth(), image.getHeight());
        }
        float halfW = getWidth() / 2f / getScale();
        float halfH = getHeight() / 2f / getScale();
        // The view centre maps to image point (-transX, -transY), and each half-side is half the
        // view divided by the scale. When the image is smaller than the view, the rectangle
        // reaches past its edges.
        return new RectF(-transX - halfW, -transY - halfH, -transX + halfW, -transY + halfH);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isReady()) {
            return false;
        }
        if (touchHandler != null && touchHandler.onTouch(this, event, viewState())) {
            return true;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // No pan while two fingers are down or a scale is in progress, but the last
                // position is still updated so the image does not jump when one finger remains.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    transX += (event.getX() - lastX) / getScale();
                    transY += (event.getY() - lastY) / getScale();
                    clampPan();
                    changed();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When a finger lifts, tracking moves to another pointer: index 1 if pointer 0
                // lifted, else 0.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (loupeShown && image != null) {
            drawLoupe(canvas);
        }
    }

    private void drawLoupe(Canvas canvas)
    {
        float radius = Math.min(getWidth(), getHeight()) / 6f;
        float cx = radius + radius / 4f;
        float cy = cx;
        // The loupe sits 1.25 radii from the top-left corner and moves to the top-right when the
        // finger is inside the box around it. A 600x900 view gives radius 100 and cx 125, so a
        // finger at (200, 240) moves cx to 475.
        if (loupeX < 2 * cx && loupeY < 2 * cy) {
            cx = getWidth() - cx;
        }
        int save = canvas.save();
        Path circle = new Path();
        circle.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(circle);
        // Maps the image to the view, moves the finger point to the origin, doubles it and places
        // it at the loupe centre, so the area under the finger appears there at twice the view's
        // zoom.
        Matrix m = imageMatrix();
        m.postTranslate(-loupeX, -loupeY);
        m.postScale(LOUPE_ZOOM, LOUPE_ZOOM);
        m.postTranslate(cx, cy);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(image, m, paint);
        if (loupeMarker != null) {
            float half = loupeMarker.getWidth() / 2f;
            canvas.drawBitmap(loupeMarker, cx - half, cy - loupeMarker.getHeight() / 2f, paint);
        }
        // The clip is restored before the white ring so its stroke is not cut by the circle.
        canvas.restoreToCount(save);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
