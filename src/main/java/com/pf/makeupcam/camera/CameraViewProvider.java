/*
 * Gives callers access to a GPUImageCameraView through one getter.
 */
package com.pf.makeupcam.camera;

public interface CameraViewProvider {
    GPUImageCameraView getCameraView();
}
