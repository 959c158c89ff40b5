package ycl.daltarex.pages.live;

import android.content.Intent;

/**
 * Implemented by the activity that hosts a live or replayed show, to take the show's looks and
 * products to the makeup camera.
 */
public interface LiveRoomListener {

    /**
     * Opens the makeup camera with the look or product that the intent carries.
     */
    void openMakeupCamera(Intent intent);

    /**
     * Hands a new look or product to the camera that runs beside the show, which goes on in a
     * floating window. A host without such a camera does nothing.
     */
    default void onEnterFloatingMode(Intent intent) {
    }

    /**
     * Brings the show back from the floating window. A host without such a camera does nothing.
     */
    default void restoreLivePanel() {
    }
}
