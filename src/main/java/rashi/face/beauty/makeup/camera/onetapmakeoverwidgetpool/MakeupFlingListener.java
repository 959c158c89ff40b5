package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool;

import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;

/**
 * Fling listener that also reports when a fling starts and can turn fling handling off.
 */
public interface MakeupFlingListener extends FlingGestureListener {
    /** Callback for fling start. **/
    void onFlingStart();

    /** If being true, then do fling action**/
    boolean isFlingEnabled();
}
