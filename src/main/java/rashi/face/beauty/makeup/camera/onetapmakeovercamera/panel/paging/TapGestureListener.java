/*
 * Serves the gesture detector that LookTouchHandler feeds only while a consultation session is
 * connected and the user lacks control. A confirmed single tap then shows the
 * ask_your_beauty_advisor_for_help message, after the session state is checked again.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

import android.view.GestureDetector;
import android.view.MotionEvent;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    final LookTouchHandler touchHandler;

    TapGestureListener(LookTouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (touchHandler.panel.consultationSession.isConnected()
                && !touchHandler.panel.consultationSession.isUserInControl()) {
            touchHandler.panel.showMessage(R.string.ask_your_beauty_advisor_for_help);
        }
        return true;
    }
}
