package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import com.torletro.beautycircle.BeautyCircleLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class LiveCameraActivityTest {

    /** The live show's camera, brought back after its process was lost, takes the look it had from the saved settings. */
    @Test
    public void restoredCameraTakesTheSavedLook() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BeautyCircleLogger.getInstance().edit().putString("PREF_LOOK_GUID", "look-1").apply();
        ActivityController<LiveCameraActivity> camera = Robolectric.buildActivity(LiveCameraActivity.class,
                new Intent().putExtra("LiveCameraMode", true)).setup();

        camera.recreate();

        Intent restored = camera.get().getIntent();
        assertEquals("look-1", restored.getStringExtra("extra_look_guid"));
        assertTrue(restored.getBooleanExtra("LiveCameraMode", false));
    }
}
