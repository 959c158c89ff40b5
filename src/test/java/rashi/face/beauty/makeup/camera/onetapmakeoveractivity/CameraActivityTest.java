package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/** The live makeup camera as the launcher's tile opens it (ActivityHelper.startCameraActivity). */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** The app is set up by the splash, as for a camera started before the launcher ran it. */
    private static void runSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static CameraActivity openCamera() throws InterruptedException {
        runSplash();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new android.content.Intent().setClassName(Globals.getInstance(), CameraActivity.class.getName()))
                .setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void opensWithPreviewAndPanels() throws Exception {
        CameraActivity activity = openCamera();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraGLSurfaceView).getVisibility());
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);
        // The tab bar: effects, hair, favourite looks, looks, makeup, premium.
        assertEquals(6, categories.getChildCount());
        RecyclerView looks = activity.findViewById(R.id.cameraPanelContainer).findViewById(R.id.cameraLookRecyclerView);
        assertTrue(looks.getChildCount() > 0);
    }
}
