/*
 * Opens AcneCamActivity the way the skin diary does. Permissions are granted and the splash screen
 * is run to completion first. The test then checks that the camera fragment and preview are up,
 * the result controls are hidden, the preview controls lie on screen, and the first-visit acne
 * tutorial dialog is showing.
 */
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.AcneTutorialDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;

/** The acne camera as the skin diary's "detect acne" button opens it. */
@RunWith(RobolectricTestRunner.class)
public class AcneCamActivityTest {

    @Test
    public void opensTheCameraScreen() throws Exception {
        // Camera, storage and location permissions are granted beforehand, so the screen opens
        // without asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The splash screen runs first and is polled for up to 250 x 20 ms until it finishes, so
        // its start-up work is done before the camera opens.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The back-target flag's extra key is read from a string resource.
        Intent intent = new Intent(Globals.getInstance(), AcneCamActivity.class)
                .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), true);

        AcneCamActivity activity = Robolectric.buildActivity(AcneCamActivity.class, intent).setup().get();
        // Runs work the activity posted during setup before the views are checked.
        ShadowLooper.idleMainLooper();

        // The camera fragment sits in cameraLayout.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof AcneCamFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraGLSurfaceView).getVisibility());
        // Before a capture, the result's controls (previous shot, save to diary, scores) are hidden.
        assertFalse(activity.findViewById(R.id.switchPrevious).isShown());
        assertFalse(activity.findViewById(R.id.saveTodiary).isShown());
        assertFalse(activity.findViewById(R.id.skin_care_gea).isShown());
        // The preview's controls lie over it, on the screen.
        for (int id : new int[]{R.id.cameraBackButton, R.id.cameraFacingButton, R.id.faceCenterWaringText}) {
            // The resource entry name is the failure message, so a failing check names the view
            // that is off screen.
            assertTrue(activity.getResources().getResourceEntryName(id), SkinCareActivityTest.onScreen(activity.findViewById(id)));
        }
        // The first visit shows the acne tutorial over the camera.
        boolean tutorialShown = false;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every dialog shown so far is scanned, but only an AcneTutorialDialog that is still
            // showing counts.
            tutorialShown |= dialog instanceof AcneTutorialDialog && dialog.isShowing();
        }
        // On failure, the message lists the dialogs that were shown.
        assertTrue(String.valueOf(ShadowDialog.getShownDialogs()), tutorialShown);
    }
}
