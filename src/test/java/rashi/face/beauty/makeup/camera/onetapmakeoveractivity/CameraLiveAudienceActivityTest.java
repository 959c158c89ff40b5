package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.pf.makeupcam.utility.CameraUtils;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LiveIntentUtils;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import daltarex.DaltaRex;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ycl.daltarex.model.Live;
import ycl.daltarex.server.LiveShowServer;

@RunWith(RobolectricTestRunner.class)
public class CameraLiveAudienceActivityTest {

    /** The live camera read the cameras into CameraUtils' static list: forget them. */
    @After
    public void forgetTheCameras() {
        ShadowCamera.clearCameraInfo();
        CameraUtils.initialize(null);
    }

    /** In a started show's room, the show's try-on (the room's camera intent) shows the live camera. */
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
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The social stand-in on a free port, its endpoints loaded as the app's init would load them.
        BeautyCircleServer social = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try (InputStream in = new URL(social.getInitUrl()).openStream()) {
            NetworkService.initResponse = Model.fromJson(Key.Init.Response.class, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        LiveShowServer live = new LiveShowServer();
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            DaltaRex.setUserToken(live.getInitUrl());
            UserInfo viewer = new UserInfo();
            viewer.id = 12L;
            AccountManager.updateAccount("token-live", viewer, false);
            Live.GetLiveInfoResponse show = new Live.GetLiveInfoResponse();
            show.liveId = 9L;
            show.status = "Started";
            show.pullUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/live.m3u8";
            LiveIntentUtils.liveIntentBuilder(caller).setLiveInfo(show).launch();
            Intent intent = shadowOf(caller).getNextStartedActivity()
                    .setClass(RuntimeEnvironment.getApplication(), CameraLiveAudienceActivity.class);
            CameraLiveAudienceActivity room = Robolectric.buildActivity(CameraLiveAudienceActivity.class, intent).setup().get();
            for (int i = 0; i < 500 && live.getViewers(9L) != 1; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }

            room.onEnterFloatingMode(new Intent().putExtra("LiveCameraMode", true).putExtra("SponsoredMode", false));
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }

            assertEquals(View.VISIBLE, room.findViewById(R.id.camera_layout).getVisibility());
            assertNotNull(ShadowCamera.getLastOpenedCameraId());
        } finally {
            silent.close();
            live.stop();
            social.stop();
            NetworkService.initResponse = null;
            DaltaRex.setUserToken(null);
            AccountManager.signOut();
        }
    }
}
