/*
 * Shows the consultation looks, where touches on items are taken over while the controller is
 * enabled and not unlocked. A single tap shows a message asking for a beauty advisor's help. A
 * long press goes through onItemLongClick, which dismisses a barrier that is showing or shows one
 * for items whose status requires it. Touches on the barrier dismiss it unless showABANoprice is
 * set.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import w.BarrierView;

public final class ConsultationLooksPanel extends BasePanelFragment implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {
    @Override
    protected int getLayoutId() {
        return R.layout.panel_camera_consultation_looks;
    }

    @Override
    public void onItemLongClick(int position) {
        final LookEffectItem.LookEffectStatus lookEffectStatus = getLooksAdapter().getStatus(position);
        // A long press while a barrier is showing only dismisses it.
        if (getLooksAdapter().isBarrierShown()) {
            dismissBarrier();
            return;
        }
        // Only statuses that require a barrier open one; a null status does nothing.
        if (lookEffectStatus == null || !lookEffectStatus.requiresBarrier()) {
            return;
        }
        camera.onBarrierEvent(getBarrierTarget(), barrierListener);
        // Marked as shown so that the next long press dismisses it.
        getLooksAdapter().setBarrierShown(true);
    }

    @Override
    public boolean onItemClick(View view, int position) {
        return handleItemClick(view, position);
    }

    @Override
    protected LookAdapter.TouchListener getTouchListener() {
        return touchListener;
    }

    private final LookAdapter.TouchListener touchListener = new LookAdapter.TouchListener() {
        // Stored on each touch so onLongPress, which receives only the MotionEvent, knows which
        // item was pressed.
        int touchedPosition;
        GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                showMessage(R.string.ask_your_beauty_advisor_for_help);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onItemLongClick(touchedPosition);
            }
        });

        @Override
        public boolean onTouch(View v, MotionEvent event, int position) {
            // Returning false leaves touches to normal handling when the controller is disabled or
            // unlocked.
            if (!controller.isEnabled() || controller.isUnlocked()) {
                return false;
            }
            touchedPosition = position;
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    private final BarrierView.BarrierTouchListener barrierListener = (view, rawEvent, showABANoprice) -> {
        return handleTouch(view, rawEvent, showABANoprice);
    };

    private boolean handleTouch(View view, MotionEvent rawEvent, boolean showABANoprice) {
        // With showABANoprice set, the touch is not consumed and the barrier stays.
        if (showABANoprice) {
            return false;
        }
        dismissBarrier();
        return true;
    }
}
