/*
 * Registers a back camera as id 0 and a front camera as id 1 with the shadow camera manager. It
 * then checks that the front one is found and that opening it yields a Camera2Device that is
 * reported ready through the callback and is open. The callback arrives asynchronously, so the
 * test pumps the main looper until it comes or five seconds pass, and it closes the controller at
 * the end.
 */
package com.pf.cameraview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;

import com.pf.cameraview.controller.Camera2Device;
import com.pf.cameraview.controller.CameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraFactoryTest {

    @Test
    public void frontCameraIsFoundAndOpensThroughCamera2() {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(manager).addCamera("0", back);
        shadowOf(manager).addCamera("1", front);

        // The front camera is not first in the list, so finding id 1 shows that the lookup goes by
        // LENS_FACING rather than taking the first id.
        CameraDescriptor descriptor = CameraFactory.findFrontCamera(context);
        assertEquals("1", descriptor.getCameraId());

        List<CameraController> ready = new ArrayList<>();
        CameraController controller = CameraFactory.openCamera(descriptor, true, new CameraCallback() {
            @Override
            public void onCameraReady(CameraController c) {
                ready.add(c);
            }

            @Override
            public void onCameraError(Throwable t, int reason) {
                // Any reported error fails the test and carries its cause.
                throw new AssertionError(t);
            }
        });
        long end = SystemClock.uptimeMillis() + 5000;
        while (ready.isEmpty() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(controller instanceof Camera2Device);
        // If the wait timed out, the list is empty and get(0) throws IndexOutOfBoundsException, so
        // a stalled open fails here.
        assertSame(controller, ready.get(0));
        assertTrue(controller.isOpened());
        controller.close();
    }
}
