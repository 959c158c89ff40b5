package com.pf.cameraview.utils;

import com.pf.cameraview.controller.CameraController;

/**
 * A callback which handles the camera state when device opens.
 */
public interface CameraCallback {

    /**
     * Receives the controller that was created for the requested camera.
     */
    void onCameraReady(CameraController controller);

    void onCameraError(Throwable t, int reason);
}
