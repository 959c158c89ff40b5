package com.pf.makeupcam.camera;

import android.view.MotionEvent;
import android.view.View;

/** What a touch on the camera preview does; MotionEventDispatcher hands it the taps. */
public interface CameraGestureHandler {
    boolean onSingleTap(View view, MotionEvent event);

    void onLongPress(View view, MotionEvent event);
}
