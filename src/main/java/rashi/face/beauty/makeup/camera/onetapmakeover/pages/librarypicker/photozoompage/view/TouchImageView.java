/*
 * Shows an image through a Matrix so it can be dragged and flung within bounds, and reports single
 * taps as clicks. onMeasure fits the image inside the view, centres it and resets zoom to 1.
 * onTouchEvent moves through touchMode states (0 idle, 1 drag, 2 two-finger press, 3 drag in
 * zoom-only mode); ACTION_MOVE pans only in modes 1 and 3, through translate, which clamps the
 * shift and refreshes the edge flags. After release, onDraw keeps shifting by a decaying step to
 * make a fling, and a tap becomes a click after 600 ms unless a second tap cancels it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class TouchImageView extends ImageViewBase
{
    /**
     * Half the empty space left around the fitted image on each axis, set in onMeasure.
     */
    float offsetX, offsetY;
    /**
     * Farthest the image may shift left or up; translate keeps the matrix translation between
     * minus this and 0.
     */
    float maxTranslateX, maxTranslateY;
    /**
     * Size of the fitted image at zoom 1.
     */
    float displayWidth, displayHeight;
    /**
     * Source image size, taken from the last non-null bitmap or drawable set.
     */
    float imageWidth, imageHeight;
    float viewWidth, viewHeight;
    float[] matrixValues;
    /**
     * Current matrix translation, refreshed by updateMatrixValues before each clamp.
     */
    float transX, transY;

    protected Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    PointF downPoint = new PointF();
    float currentZoom = 1f;
    float minZoom = 1f;
    float maxZoom = 3f;
    float startDistance = 1f;
    /**
     * Last move delta; each fling frame shifts by this times flingFactor.
     */
    PointF flingVelocity = new PointF(0, 0);
    /**
     * Speed-based multiplier from the last move, shrunk by 0.9 on each fling frame.
     */
    float flingFactor = 0;
    /**
     * Time of the last single tap; reset to 0 after a double tap so a third tap starts a new pair.
     */
    long lastTapTime = 0;
    long lastMoveTime = 0;
    boolean flinging = false;
    private Timer doubleTapTimer;
    private Handler clickHandler = null;

    private boolean zoomToOriginalSize = false;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private View.OnClickListener clickListener;
    private boolean zoomOnly = false;
    private Context context;
    /**
     * ImageLoadTask compares this with its own id before setting a bitmap; -1 until set.
     */
    private long imageId = -1L;
    /**
     * Set by updateEdgeFlags when the image lies within 10 px of the matching view edge.
     */
    public boolean bottomEdge, leftEdge, rightEdge, topEdge;

    public TouchImageView(Context context, AttributeSet attrSet)
    {
        super(context, attrSet);
        super.setClickable(true);
        this.context = context;

        if (attrSet != null)
        {
            zoomOnly = false;
        }
        init();
    }

    public void setZoomToOriginalSize(boolean value)
    {
        zoomToOriginalSize = value;
    }

    public void setImageId(long imageId)
    {
        this.imageId = imageId;
    }

    public long getImageId()
    {
        return imageId;
    }

    protected void init()
    {
        clickHandler = new ClickHandler(this);
        // The translate here is replaced by the fit computed in onMeasure; MATRIX scale type is
        // what makes setImageMatrix take effect.
        imageMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);
    }

    public boolean isAtMinZoom()
    {
        // A view in the middle of a gesture is never reported as at minimum zoom.
        if (touchMode != 0)
            return false;
        return currentZoom == minZoom;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (!flinging)
            return;

        // Example: last move delta 20 with flingFactor 1.8 gives a 36 px step, then 32.4 px, and
        // so on as the factor shrinks by 0.9 per frame.
        float distanceX = flingVelocity.x * flingFactor;
        float distanceY = flingVelocity.y * flingFactor;
        // Only positive steps are checked; a step wider or taller than the view is skipped without
        // decaying the factor.
        if (distanceX > viewWidth || distanceY > viewHeight)
            return;

        flingFactor *= .9f;

        // Below 0.1 px on both axes the matrix is no longer changed, which ends the fling.
        if (Math.abs(distanceX) < .1 && Math.abs(distanceY) < .1)
            return;

        translate(distanceX, distanceY);
        // Setting a changed matrix redraws the view, so onDraw runs again for the next step.
        setImageMatrix(imageMatrix);
    }

    private void translate(float x, float y)
    {
        float width = (Math.round(displayWidth * currentZoom));
        float height = (Math.round(displayHeight * currentZoom));
        updateMatrixValues();

        // An image narrower than the view pans only vertically, with transY + y kept between
        // -maxTranslateY and 0.
        if (width < viewWidth)
        {
            if (transY + y > 0)
            {
                y = -transY;
                x = 0;
            } else if (transY + y < -maxTranslateY)
            {
                y = -(transY + maxTranslateY);
                x = 0;
            } else
            {
                x = 0;
            }
        } else if (height < viewHeight)
        {
            if (transX + x > 0)
            {
                x = -transX;
                y = 0;
            } else if (transX + x < -maxTranslateX)
            {
                x = -(transX + maxTranslateX);
                y = 0;
            } else
            {
                y = 0;
            }
        } else
        {
            // Example: transX -50, maxTranslateX 200, x +80 gives transX + x = 30 > 0, so x
            // becomes 50 and the left edge stops at 0.
            if (transX + x > 0)
                x = -transX;
            else if (transX + x < -maxTranslateX)
            {
                x = -(transX + maxTranslateX);
            }
            if (transY + y > 0)
            {
                y = -transY;
            } else if (transY + y < -maxTranslateY)
            {
                y = -(transY + maxTranslateY);
            }
        }
        imageMatrix.postTranslate(x, y);
        // Edge flags are recomputed from the matrix after the shift.
        updateEdgeFlags();
    }

    private void updateEdgeFlags()
    {
        updateMatrixValues();

        float width = (Math.round(displayWidth * currentZoom));
        float height = (Math.round(displayHeight * currentZoom));

        bottomEdge = false;
        topEdge = false;
        rightEdge = false;
        leftEdge = false;

        // The left edge counts while the translation is above -10.
        if (-transX < 10)
            leftEdge = true;

        // A wide image touches the right edge when transX + width is within 10 px past the view
        // width or inside it; a narrow image when -transX + width fits in the view.
        if (width >= viewWidth && transX + width - viewWidth < 10)
        {
            rightEdge = true;
        } else if (width <= viewWidth)
        {
            if (-transX + width <= viewWidth)
                rightEdge = true;
        }

        if (-transY < 10)
            topEdge = true;
        // The bottom counts when viewHeight - transY is within 10 px of the scaled height.
        if (Math.abs(-transY + viewHeight - height) < 10)
            bottomEdge = true;
    }

    private void updateTranslateBounds()
    {
        // Example: view 1000 wide, offsetX 100, zoom 2 gives 2000 - 1000 - 400 = 600 px of pan; at
        // zoom 1 with no offset it is 0.
        maxTranslateX = (viewWidth * currentZoom) - viewWidth - (2 * offsetX * currentZoom);
        maxTranslateY = (viewHeight * currentZoom) - viewHeight - (2 * offsetY * currentZoom);
    }

    private void updateMatrixValues()
    {
        imageMatrix.getValues(matrixValues);
        transX = matrixValues[Matrix.MTRANS_X];
        transY = matrixValues[Matrix.MTRANS_Y];
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        // The size is updated only for a non-null bitmap, so clearing the image keeps the last
        // size for onMeasure.
        super.setImageBitmap(bm);
        if (bm != null)
        {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        if (drawable != null)
        {
            // The drawable's minimum size becomes the source size used by onMeasure.
            imageWidth = drawable.getMinimumWidth();
            imageHeight = drawable.getMinimumHeight();
        }
    }

    @Override
    protected void onMeasure(int width, int height)
    {
        super.onMeasure(width, height);
        viewWidth = MeasureSpec.getSize(width);
        viewHeight = MeasureSpec.getSize(height);

        // Fit scale: a 2000 x 1000 image in a 1080 x 1920 view gives min(0.54, 1.92) = 0.54, so it
        // shows at 1080 x 540 with offsetY (1920 - 540) / 2 = 690 and offsetX 0.
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        // Every measure pass discards any pan done so far.
        currentZoom = 1;
        offsetY = (viewHeight - (scale * (float) imageHeight));
        offsetX = (viewWidth - (scale * (float) imageWidth));
        offsetY /= 2;
        offsetX /= 2;

        imageMatrix.postTranslate(offsetX, offsetY);
        // Subtracting both margins gives the fitted size, 1080 x 540 in that example.
        displayWidth = viewWidth - 2 * offsetX;
        displayHeight = viewHeight - 2 * offsetY;
        updateTranslateBounds();
        setImageMatrix(imageMatrix);
    }

    private double distance(PointF p1, PointF p2)
    {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2)
                + Math.pow(p1.y - p2.y, 2));
    }

    private float getFingerSpacing(TouchEventBase event)
    {
        // Needs at least two pointers; called only for pointer down and pointer up events.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void computeMidPoint(PointF point, TouchEventBase event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l)
    {
        // The listener is kept here and not passed on, so it fires only from ClickHandler after
        // the tap delay.
        clickListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        TouchEventBase touch = TouchEventBase.wrap(event);
        updateMatrixValues();
        // Defaults to the primary pointer; ACTION_MOVE replaces it with the active pointer's
        // position when that pointer is found.
        PointF point = new PointF(touch.getX(), touch.getY());
        switch (touch.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = getFingerSpacing(touch);
                // Fingers 10 px apart or closer leave the mode unchanged.
                if (startDistance > 10f)
                {
                    savedMatrix.set(imageMatrix);
                    computeMidPoint(midPoint, touch);
                    if (zoomOnly)
                        touchMode = 3;
                    else
                        touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of several ends the gesture; zeroing flingFactor makes the
                // following fling move nothing.
                touchMode = 0;
                flingFactor = 0f;
                savedMatrix.set(imageMatrix);
                startDistance = getFingerSpacing(touch);
                break;
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling in progress.
                flinging = false;
                savedMatrix.set(imageMatrix);
                startPoint.set(touch.getX(), touch.getY());
                downPoint.set(startPoint);
                if (!zoomOnly)
                    touchMode = 1;
                // Only the first pointer's id is tracked for dragging.
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                flinging = false;
                if (touchMode == 1 || touchMode == 3)
                {
                    for (int i = 0; i < event.getPointerCount(); i++)
                    {
                        if (event.getPointerId(i) == activePointerId)
                        {
                            point.x = event.getX(i);
                            point.y = event.getY(i);
                        }
                    }
                    // Deltas are taken from the previous move point, since startPoint is updated
                    // after each step.
                    float dx = point.x - startPoint.x;
                    float dy = point.y - startPoint.y;
                    long thisTime = System.currentTimeMillis();
                    // Example: 30 px in 15 ms gives 2, times 0.9 below gives 1.8; the first move
                    // ever measures from time 0 and gives nearly 0.
                    flingFactor = (float) distance(point, startPoint) / Math.max(1L, thisTime - lastMoveTime);
                    flingFactor *= .9f;
                    lastMoveTime = thisTime;
                    translate(dx, dy);
                    flingVelocity.set(dx, dy);
                    startPoint.set(point.x, point.y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Set on every release; onDraw then uses the last flingVelocity and flingFactor.
                flinging = true;
                touchMode = 0;
                int xDiff = (int) Math.abs(touch.getX() - downPoint.x);
                int yDiff = (int) Math.abs(touch.getY() - downPoint.y);
                // A release within 10 px of the down point on both axes counts as a tap.
                if (xDiff < 10 && yDiff < 10)
                {
                    long tapTime = System.currentTimeMillis();
                    // A second tap within 600 ms cancels the pending click and is not a click
                    // itself.
                    if (tapTime - lastTapTime <= 600)
                    {
                        if (doubleTapTimer != null)
                            doubleTapTimer.cancel();
                        lastTapTime = 0;
                        break;
                    } else
                    {
                        lastTapTime = tapTime;
                    }
                    if (doubleTapTimer != null)
                        doubleTapTimer.cancel();
                    doubleTapTimer = new Timer();
                    // The single click fires 600 ms later. The Timer thread posts to clickHandler,
                    // which runs it on the looper of the thread that built the view.
                    doubleTapTimer.schedule(new ClickTimerTask(), 600);
                }
                break;
        }
        // Every event reapplies the matrix and redraws; returning true keeps the rest of the
        // gesture's events coming to this view.
        setImageMatrix(imageMatrix);
        invalidate();
        return true; // indicate event was handled
    }

    private class ClickTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the Timer thread, so it only posts a message.
            clickHandler.sendEmptyMessage(0);
        }
    }

    static class ClickHandler extends Handler
    {
        /**
         * Weak so a pending message does not keep the view reachable; if the view was collected
         * the click is dropped.
         */
        private final WeakReference<TouchImageView> viewRef;
        ClickHandler(TouchImageView v)
        {
            viewRef = new WeakReference<TouchImageView>(v);
        }
        @Override
        public void handleMessage(Message msg)
        {
            TouchImageView view = viewRef.get();
            if (view == null)
                return;
            // performClick runs the view's standard click handling; the stored listener is then
            // called directly.
            view.performClick();
            if (view.clickListener != null)
                view.clickListener.onClick(view);
        }
    }
}
