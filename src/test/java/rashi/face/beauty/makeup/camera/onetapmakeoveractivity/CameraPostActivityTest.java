package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import java.util.ArrayList;

import com.pf.makeupcam.utility.CameraUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.database.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class CameraPostActivityTest {

    /** The live camera read the cameras into CameraUtils' static list: forget them. */
    @After
    public void forgetTheCameras() {
        ShadowCamera.clearCameraInfo();
        CameraUtils.initialize(null);
    }

    /** On a live post's page, the show's try-on (its camera intent) shows the live camera. */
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
        Post post = new Post();
        post.postId = 31L;
        post.postType = "LIVE";
        post.title = "Party look";
        post.tags = new Tags();
        post.tags.liveTag = new Tags.LiveTag();
        post.tags.liveTag.liveId = 5L;
        post.attachments = new PostBase.PostAttachments();
        post.attachments.files = new ArrayList<>();
        PostBase.PostAttachmentFile video = new PostBase.PostAttachmentFile();
        video.fileType = "Video";
        video.metadata = "{\"redirectUrl\":\"http://localhost:9/replay.m3u8\"}";
        post.attachments.files.add(video);
        DatabaseManager.getFirstDao().insertPosts(new Post[]{post});
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openPost(caller, post, "discover");
        Intent intent = shadowOf(caller).getNextStartedActivity()
                .setClass(RuntimeEnvironment.getApplication(), CameraPostActivity.class);
        CameraPostActivity page = Robolectric.buildActivity(CameraPostActivity.class, intent).setup().get();

        page.openVideoFullscreen(post);
        ShadowLooper.idleMainLooper();
        page.onEnterFloatingMode(new Intent().putExtra("LiveCameraMode", true).putExtra("SponsoredMode", false));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(View.VISIBLE, page.findViewById(R.id.camera_layout).getVisibility());
        assertNotNull(ShadowCamera.getLastOpenedCameraId());
    }
}
