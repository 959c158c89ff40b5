package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.pf.makeupcam.camera.BeautyRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/** The makeup camera's hair-dye and shop forms. */
@RunWith(RobolectricTestRunner.class)
public class CameraVariantsTest {

    private static void runSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void hairCameraShowsThePreview() throws Exception {
        runSplash();
        HairCameraActivity camera = Robolectric.buildActivity(HairCameraActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.cameraGLSurfaceView).getVisibility());
    }

    /** The shop camera keeps its makeup in a registry of its own, dropped when it closes. */
    @Test
    public void shopCameraUsesItsOwnRegistry() throws Exception {
        runSplash();
        ActivityController<ShopCameraActivity> controller = Robolectric.buildActivity(ShopCameraActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.cameraGLSurfaceView).getVisibility());
        assertNotSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());

        controller.pause().stop().destroy();
        assertSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());
    }

    /** The AI advisor's try-look camera (from the AI result page) opens on its own registry too. */
    @Test
    public void aiBaTryLookCameraShowsThePreview() throws Exception {
        runSplash();
        ActivityController<AiBaTryLookCameraActivity> controller = Robolectric.buildActivity(AiBaTryLookCameraActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.cameraGLSurfaceView).getVisibility());
        assertNotSame(BeautyRegistry.getInstance(), BeautyRegistry.getCurrent());
        controller.pause().stop().destroy();
    }
}
