/*
 * Tests CameraUtils' camera lookup and preview rotation using two cameras registered with
 * Robolectric's ShadowCamera: a back camera mounted at 90 degrees and a front camera at 270.
 * initialize must run after the cameras are registered so it can see them.
 */
package com.pf.makeupcam.utility;

import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
    /**
     * Registers a camera of the given facing and mounting orientation under the given id.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void previewTurnFollowsFacingAndDisplayRotation() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraUtils.initialize(null);

        assertEquals(1, CameraUtils.getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // Back camera: (90 - 0 + 360) % 360 = 90; with the display turned by 90, (90 - 90 + 360) %
        // 360 = 0.
        assertEquals(90, CameraUtils.getDisplayOrientation(Surface.ROTATION_0, 0));
        assertEquals(0, CameraUtils.getDisplayOrientation(Surface.ROTATION_90, 0));
        // The front preview is mirrored, so its turn is undone the other way.
        assertEquals(90, CameraUtils.getDisplayOrientation(Surface.ROTATION_0, 1));
        // Front camera at 180: (270 + 180) % 360 = 90, and (360 - 90) % 360 = 270.
        assertEquals(270, CameraUtils.getDisplayOrientation(Surface.ROTATION_180, 1));
    }
}
