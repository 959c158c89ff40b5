package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/** The start screen: its camera button and bottom bar are shown, and the camera button opens the camera. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void showsEntriesAndCameraButtonOpensCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();

        View camera = activity.findViewById(R.id.launcher_camera_button);
        assertTrue(camera.isShown());
        assertTrue(activity.findViewById(R.id.bottom_bar_tab_discover).isShown());
        assertTrue(activity.findViewById(R.id.bottom_bar_tab_me).isShown());

        camera.performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
