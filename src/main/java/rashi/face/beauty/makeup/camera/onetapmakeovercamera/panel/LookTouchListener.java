/*
 * Separates taps from long presses on look items: a down event schedules LongPressRunnable after
 * the timeout, an up before it cancels that and reports a click, and a cancel or a move beyond the
 * view plus touch slop cancels it. The latest event and position are kept here for the runnable to
 * read.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

class LookTouchListener implements LookAdapter.TouchListener {
    MotionEvent lastEvent;
    final BasePanelFragment panel;
    int position;
    private final Runnable longPressRunnable;
    private GestureDetector gestureDetector;
    private long longPressTimeout;
    private long pressTime;

    LookTouchListener(BasePanelFragment panel) {
        this.panel = panel;
        this.gestureDetector = new GestureDetector(this.panel.getActivity(), new GestureListener(this));
        // Used as milliseconds by both postDelayed and the currentTimeMillis check; an up 200
        // after down is a click, while at 300 the runnable has already run and no click is
        // reported.
        this.longPressTimeout = 250;
        this.position = -1;
        this.longPressRunnable = new LongPressRunnable(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event, int position) {
        // While consultation mode is enabled and locked, events go only to the gesture detector
        // and are consumed, so no click or long press fires.
        if (this.panel.consultationMode.isEnabled() && !this.panel.consultationMode.isUnlocked()) {
            this.gestureDetector.onTouchEvent(event);
            return true;
        }
        // Stored before the action checks so the runnable sees the latest event and position.
        this.lastEvent = event;
        this.position = position;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.pressTime = System.currentTimeMillis();
            view.postDelayed(this.longPressRunnable, this.longPressTimeout);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (System.currentTimeMillis() - this.pressTime < this.longPressTimeout) {
                view.removeCallbacks(this.longPressRunnable);
                this.panel.onLookClicked(view, position);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            view.removeCallbacks(this.longPressRunnable);
        } else if (!isWithinTouchSlop(view, event.getX(), event.getY(), (float) ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
            view.removeCallbacks(this.longPressRunnable);
        }
        return false;
    }

    private boolean isWithinTouchSlop(View view, float x, float y, float scaledTouchSlop) {
        // Bounds are view-local and widened by the slop on each side; with width 100 and slop 8, x
        // from -8 up to just below 108 stays inside.
        return x >= (-scaledTouchSlop) && y >= (-scaledTouchSlop) && x < (view.getRight() - view.getLeft()) + scaledTouchSlop && y < (view.getBottom() - view.getTop()) + scaledTouchSlop;
    }
}
