/*
 * Callbacks for click, touch (with a motion flag) and toggle events from an Android View.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

public interface ViewEventListener {
    void onClick(View view);

    void onTouch(MotionEvent motionEvent, Boolean isMotion);

    void onToggle(Boolean isToggle);

}
