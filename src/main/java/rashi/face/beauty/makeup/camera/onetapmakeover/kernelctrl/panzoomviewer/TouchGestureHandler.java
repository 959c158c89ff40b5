/*
 * Detects taps on the watermark area of a pan-zoom viewer and reports them through a callback.
 * onTouch fetches the current watermark rectangle from the viewer and then feeds each event to a
 * GestureDetector. Its listener stores the down point, marks scrolls that leave the slop circle,
 * and flags long presses. onDown resets the scroll and long-press flags that the tap and move
 * checks read. After a long press, onTouch returns false until the next down.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.WatermarkToolbar;

public class TouchGestureHandler implements PanZoomViewer.TouchHandler {
    private static final TapCallback emptyCallback = new TapCallback() {
        @Override
        public void onTap() {
        }
    };
    private boolean longPressed;
    private RectF watermarkRect;
    private final GestureDetector gestureDetector;
    private final TapScrollListener gestureListener;
    private final TapCallback tapCallback;
    private final int touchSlopSquared;

    public interface TapCallback {
        void onTap();
    }

    public TouchGestureHandler(TapCallback tapCallback) {
        Context c = Globals.getAppContext();
        // 5dp slop, kept squared for distance comparisons
        int touchSlop = (int) TypedValue.applyDimension(1, 5.0f, c.getResources().getDisplayMetrics());
        // At a display density of 2.0, 5dp gives a slop of 10 px and a squared slop of 100.
        this.touchSlopSquared = touchSlop * touchSlop;
        this.gestureListener = new TapScrollListener();
        this.gestureDetector = new GestureDetector(c, this.gestureListener);
        // A null callback becomes a no-op, so tap handling never needs a null check.
        if (tapCallback == null) {
            tapCallback = emptyCallback;
        }
        this.tapCallback = tapCallback;
    }

    @Override
    public boolean onTouch(PanZoomViewer iv, MotionEvent event, ImageViewer.Limits currentLimits) {
        // While shouldDraw() is true, events are not passed to the detector, so its state does not
        // change.
        boolean dontTouch = WatermarkToolbar.WatermarkHelper.shouldDraw();
        if (dontTouch) {
            return false;
        }
        // The rectangle is fetched before the detector runs, so onDown and the tap check use the
        // current one.
        this.watermarkRect = iv.getWatermarkClickRect();
        boolean gestured = this.gestureDetector.onTouchEvent(event);
        boolean ret = gestured;
        // Action 2 is ACTION_MOVE, so a move the detector did not claim is still claimed while it
        // stays within slop of the down point.
        if (!gestured && event.getActionMasked() == 2) {
            ret = this.gestureListener.isWithinTapSlop(event.getX(), event.getY());
        }
        return !this.longPressed ? ret : false;
    }

    class TapScrollListener extends GestureDetector.SimpleOnGestureListener {
        private float downX;
        private float downY;
        private boolean scrolled;

        TapScrollListener() {
        }

        private boolean isWithinTapSlop(float x, float y) {
            if (this.downX == -1.0f || this.downY == -1.0f) {
                return false;
            }
            // Truncating to int means a move of 3.7 px counts as 3.
            int dx = (int) (this.downX - x);
            int dy = (int) (this.downY - y);
            return dx * dx + dy * dy < TouchGestureHandler.this.touchSlopSquared;
        }

        public boolean onDown(MotionEvent event) {
            // A multi-finger down keeps the earlier down point and flags.
            if (event.getPointerCount() > 1) {
                return false;
            }
            this.downX = event.getX();
            this.downY = event.getY();
            this.scrolled = false;
            TouchGestureHandler.this.longPressed = false;
            // A down is claimed only inside the watermark, so gestures that start elsewhere go to
            // the viewer.
            return TouchGestureHandler.this.watermarkRect.contains(this.downX, this.downY);
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isWithinTapSlop(e2.getX(), e2.getY())) {
                // This flag stays set until the next down and blocks tap confirmation.
                this.scrolled = true;
                return false;
            }
            return true;
        }

        public void onLongPress(MotionEvent event) {
            TouchGestureHandler.this.longPressed = true;
        }

        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (this.scrolled) {
                return false;
            }
            float eventX = event.getX();
            float eventY = event.getY();
            if (!TouchGestureHandler.this.watermarkRect.contains(eventX, eventY)) {
                return false;
            }
            TouchGestureHandler.this.tapCallback.onTap();
            return true;
        }
    }
}
