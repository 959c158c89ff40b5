package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;

/** The skin care camera, started once the app is initialized, as the acne camera is. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareActivityTest {

    @Test
    public void opensTheSkinCareCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Intent intent = new Intent(Globals.getInstance(), SkinCareActivity.class)
                .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), true);

        SkinCareActivity activity = Robolectric.buildActivity(SkinCareActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof SkinCareFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraGLSurfaceView).getVisibility());
        // No result is showing before a capture (resume then resets the preview): no result image, no diary button.
        assertFalse(activity.findViewById(R.id.detail_image).isShown());
        assertFalse(activity.findViewById(R.id.skinDiaryBtn).isShown());
        // The controls lie over the preview, on the screen: the back and camera buttons, the face
        // checks and the score panel.
        for (int id : new int[]{R.id.cameraBackButton, R.id.cameraFacingButton, R.id.detectLightingPanel, R.id.scorePanel}) {
            assertTrue(activity.getResources().getResourceEntryName(id), onScreen(activity.findViewById(id)));
        }
        // Back leaves the camera (this start asks to finish on back).
        activity.findViewById(R.id.cameraBackButton).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Shown with a size, inside the window. */
    static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight();
    }
}
