package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import com.pf.makeupcam.utility.CameraUtils;
import com.torletro.beautycircle.controller.activity.LiveAudienceShowTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CameraLiveAudienceActivityTest {

    /** The live camera read the cameras into CameraUtils' static list: forget them. */
    @After
    public void forgetTheCameras() {
        ShadowCamera.clearCameraInfo();
        CameraUtils.initialize(null);
    }

    /** Signed in, in a show's room with the makeup camera, the show's try-on (the room's camera intent) shows the live camera. */
    @Test
    public void tryOnShowsTheLiveCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("zoe@example.com", "secret1", 12L, "Zoe");
            standIns.live.addLive(9L, "Ann", "Spring looks");
            assertTrue(AppSignIn.logIn(LiveAudienceShowTest.launch(), "zoe@example.com", "secret1"));
            // The show's room as its link opens it, in the room with the makeup camera: only the YMK
            // flavour's link (LiveIntentUtils.cameraLiveAudienceUrl) opens that one, so nothing in
            // this build does (README).
            Activity deepLink = LiveAudienceShowTest.follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://live/9"))
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
            Intent show = LiveAudienceShowTest.next(deepLink);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraLiveAudienceActivity.class).putExtras(show.getExtras());
            ActivityController<CameraLiveAudienceActivity> controller = Robolectric.buildActivity(CameraLiveAudienceActivity.class, intent).setup();
            CameraLiveAudienceActivity room = controller.get();
            LiveAudienceShowTest.idleUntil(() -> standIns.live.getViewers(9L) == 1);

            room.onEnterFloatingMode(new Intent().putExtra("LiveCameraMode", true).putExtra("SponsoredMode", false));
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }

            assertEquals(View.VISIBLE, room.findViewById(R.id.camera_layout).getVisibility());
            assertNotNull(ShadowCamera.getLastOpenedCameraId());
            controller.pause().stop().destroy();
        }
    }
}
