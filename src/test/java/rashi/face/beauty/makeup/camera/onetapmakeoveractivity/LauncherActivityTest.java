package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

/**
 * The start screen: its camera button and bottom bar are shown, and the camera button opens the
 * camera; on a device without a camera it says so and opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void grantCameraPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static LauncherActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void showsEntriesAndCameraButtonOpensCamera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LauncherActivity activity = start();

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

    @Test
    public void withoutCameraTheButtonTellsSoAndStays() {
        LauncherActivity activity = start();

        activity.findViewById(R.id.launcher_camera_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.launcherNoCameraAvailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /** Signed in, the Shop tab shows the web shop's home page that the BeautyCircle init names. */
    @Test
    public void shopTabShowsTheWebShop() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            LauncherActivity activity = start();
            assertTrue(AppSignIn.logIn(activity, "ann@example.com", "secret1"));
            activity.findViewById(R.id.bottom_bar_tab_shop).performClick();
            ShadowLooper.idleMainLooper();

            WebView web = activity.findViewById(R.id.web_fragment_container).findViewById(R.id.web_view);
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("/shop/home.html"));
        }
    }
}
