/*
 * Runs AiCamActivity under Robolectric with a shadowed camera whose shot is a generated JPEG, and
 * checks that the activity finishes with RESULT_OK and the "Guid" extra of the look the content
 * server holds. The test first starts the server, grants the permissions and registers a back
 * camera through both the camera2 CameraManager and the legacy Camera info. It then alternates
 * real sleeps with main-looper idling in three phases: until the shot button exists, a fixed
 * settle period, and after the click until the activity finishes. The server is stopped in the
 * @After hook.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.torletro.contentserver.ContentServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

/** The AI cam as a caller opens it for a result: its shot is uploaded and the matched look comes back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AiCamActivityTest.PhotoCamera.class)
public class AiCamActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;

    /** The device's back camera: its shot is a JPEG photo. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Stands in for the device shutter: the shot is handed back at once, in the calling
         * thread, through the JPEG callback.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The photo is a 640x480 bitmap filled with one colour and compressed at quality 90,
            // which gives valid JPEG bytes to upload.
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 150, 140));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The shutter callback is called with no null check, so the caller must pass one; the
            // raw callback is never called.
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @After
    public void stopServer() {
        // The server is null when the test failed before starting it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theShotComesBackAsTheMatchedLook() throws Exception {
        server = StandIns.content(folder.getRoot());
        // "look-3" is the guid the result is expected to carry at the end of the test.
        server.addMakeupItem(7420059, "natural_looks", "{\"id\":3,\"guid\":\"look-3\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The same back camera is registered for the camera2 API here and for the legacy API
        // below, as id "0" and index 0.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", back);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiCamActivity.class)
                .putExtra("c_id", "12").putExtra("rev", "2").putExtra("classRev", "5");
        AiCamActivity activity = Robolectric.buildActivity(AiCamActivity.class, intent).setup().get();
        // This waits at most 200 rounds of 10 ms, about 2 s. The sleeps let background threads run
        // while idleMainLooper runs the tasks they posted. The loop stops early once the button is
        // inflated.
        for (int i = 0; i < 200 && activity.findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.ai_cam_shot_button) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // This is a fixed 100 rounds, about 1 s, even when the button is already there, so setup
        // work posted after the button appears can finish before the click.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        activity.findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.ai_cam_shot_button).performClick();
        // This waits at most 500 rounds, about 5 s, for the upload and the reply to make the
        // activity finish. If it never finishes, the assertion below fails.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("look-3", shadowOf(activity).getResultIntent().getStringExtra("Guid"));
    }
}
