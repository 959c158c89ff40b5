package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import ui.dialogs.BusyIndicatorDialog;

/** The AI advisor's, the AI recommendation's and the shade finder's cameras, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.FrameCamera.class)
public class AiCameraScreensTest {

    @Before
    public void setUp() throws InterruptedException {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type, new Intent().setClassName(Globals.getInstance(), type.getName()))
                .setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The device gives the preview its surface. */
    private static CameraCtrl giveSurface(Activity activity) {
        SurfaceView preview = activity.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        ShadowLooper.idleMainLooper();
        LiveBaseFragment panel = (LiveBaseFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        return (CameraCtrl) panel.getCamera();
    }

    @Test
    public void advisorCameraIsSetUpUnderTheWaitingIndicator() {
        AiBaCameraActivity activity = open(AiBaCameraActivity.class);
        CameraCtrl ctrl = giveSurface(activity);

        assertTrue(ctrl.isCameraStarted());
        // The waiting indicator went up for the setup, and is gone once the camera is set up
        // (ready, its view laid out).
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof BusyIndicatorDialog);
        assertFalse(waiting.isShowing());
    }

    @Test
    public void recommendationCameraHandsItsShotOn() throws InterruptedException {
        AiRecommendCameraActivity activity = open(AiRecommendCameraActivity.class);
        giveSurface(activity);
        // The camera gives a frame; the shot is taken from it.
        Camera.Size size = CameraActivityTest.FrameCamera.previewing.previewSize();
        CameraActivityTest.FrameCamera.previewing.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

        activity.findViewById(R.id.cameraShotButton).performClick();
        Dialog photo = null;
        for (int i = 0; i < 100 && (photo == null || photo.findViewById(R.id.makeupButton) == null); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            photo = ShadowDialog.getLatestDialog();
        }
        // The shot prepared for the recommendation is offered like the camera's own.
        assertTrue(photo.isShowing());
        assertNotNull(photo.findViewById(R.id.makeupButton));
    }

    /**
     * The shade finder camera says when it is not ready, then checks the face of each frame for
     * its skin tone: a frame with no face found tells the user to keep the face in the middle.
     */
    @Test
    public void shadeFinderCameraChecksTheFaceOfTheFrames() {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmarked();
        ShadeFinderCameraActivity activity = open(ShadeFinderCameraActivity.class);
        TextView message = activity.findViewById(R.id.tryLookMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.camera_not_ready), message.getText().toString());

        assertTrue(giveSurface(activity).isCameraStarted());
        assertEquals(View.GONE, message.getVisibility());

        Camera.Size size = CameraActivityTest.FrameCamera.previewing.previewSize();
        CameraActivityTest.FrameCamera.previewing.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.shade_finder_keep_face_in_center), message.getText().toString());
    }
}
