/*
 * Handles touches on the look list only while consultation mode is enabled but locked, when
 * LookTouchListener routes events here instead of acting on them; a confirmed single tap then
 * shows a string message.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

class GestureListener extends GestureDetector.SimpleOnGestureListener {
    final LookTouchListener touchListener;

    GestureListener(LookTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (this.touchListener.panel.consultationMode.isEnabled() && !this.touchListener.panel.consultationMode.isUnlocked()) {
            this.touchListener.panel.showMessage(R.string.ask_your_beauty_advisor_for_help);
        }
        // Returns true whether or not a message was shown, so the tap counts as handled either
        // way.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
}
