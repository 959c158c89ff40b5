/*
 * Turns raw touches on look items into taps and long presses. On ACTION_DOWN it posts
 * LongPressAction to run after 250. An ACTION_UP before that delay cancels the long press and
 * reports a click. A cancel, or a move beyond the view bounds plus the touch slop, also cancels
 * it. touchedPosition and lastMotionEvent are read later by LongPressAction and
 * LookActionCallback.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;

class LookTouchHandler implements LookEffectAdapter.TouchListener {

    final BaseLookPanel panel;
    private final Runnable longPressAction;
    private GestureDetector gestureDetector;
    private long longPressDelay;
    private long touchDownTime;
    int touchedPosition;
    MotionEvent lastMotionEvent;

    LookTouchHandler(BaseLookPanel lookEffectPanel) {
        panel = lookEffectPanel;
        gestureDetector = new GestureDetector(lookEffectPanel.getActivity(), new TapGestureListener(this));
        longPressDelay = 250;
        // -1 marks that no item has been touched; LongPressAction treats it as invalid.
        touchedPosition = -1;
        longPressAction = new LongPressAction(this);
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event, int position) {
        // Consume all touches in this state; a tap shows a hint instead
        if (panel.consultationSession.isConnected() && !panel.consultationSession.isUserInControl()) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
        LookEffectItem.BaseItem item = panel.lookAdapter.getLookItem(position);
        // Premium looks locked by the camera swallow the touch for non-premium users, and the
        // position is not recorded.
        if (item != null && item.lookType == LookType.PREMIUM
                && panel.camera.isPremiumLookLocked()
                && !IAPInfo.getInstance().isPremium()) {
            return true;
        }
        lastMotionEvent = event;
        touchedPosition = position;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownTime = System.currentTimeMillis();
            view.postDelayed(longPressAction, longPressDelay);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // An up arriving at or after 250 neither clicks nor cancels, so the posted long press
            // is left to run.
            if (System.currentTimeMillis() - touchDownTime < longPressDelay) {
                view.removeCallbacks(longPressAction);
                panel.onLookClicked(view, position);
            }
        } else {
            // Cancel the long press on a cancel event, or once the touch leaves the view bounds plus the touch slop
            boolean touchOutside = !isInsideView(view, event.getX(), event.getY(),
                    ViewConfiguration.get(view.getContext()).getScaledTouchSlop());
            if (touchOutside || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.removeCallbacks(longPressAction);
            }
        }
        return false;
    }

    /**
     * Example: with slop 8 on a view 100 wide, x from -8 up to but not including 108 counts as
     * inside.
     */
    private boolean isInsideView(View view, float x, float y, float slop) {
        return (x >= -slop && y >= -slop && x < ((view.getRight() - view.getLeft()) + slop) &&
                y < ((view.getBottom() - view.getTop()) + slop));
    }

}
