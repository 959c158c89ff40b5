package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.WritePostActivity;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.torletro.beautycircle.controller.activity.LiveAudienceActivity;
import com.torletro.beautycircle.controller.activity.LiveAudienceShowTest;
import com.torletro.beautycircle.controller.activity.LiveEpgActivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

/**
 * The start screen: its camera button and bottom bar are shown, and the camera button opens the
 * camera; on a device without a camera it says so and opens nothing. A share from another app starts
 * it too.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void grantCameraPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static LauncherActivity start() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launchIntent()).setup().get();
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

    /** Signed in, a JPEG shared from another app to the app's share target opens the post composer with it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSharedPhotoOpensThePostComposer() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            assertTrue(AppSignIn.logIn(start(), "ann@example.com", "secret1"));
            File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "shared.jpg");
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));

            String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo.name;
            Activity shared = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), share).setup().get();
            ShadowLooper.idleMainLooper();
            // a signed-in user agrees to the privacy terms first
            ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn).performClick();
            ShadowLooper.idleMainLooper();
            Intent compose = shadowOf(shared).getNextStartedActivity();
            assertEquals(WritePostActivity.class.getName(), compose.getComponent().getClassName());
            WritePostActivity composer = Robolectric.buildActivity(WritePostActivity.class, compose).setup().get();
            assertNotNull(((ImageView) composer.findViewById(R.id.write_post_image)).getDrawable());
        }
    }

    /**
     * The server's launcher banners, a live banner first: the launcher shows its picture, and a tap on its
     * live view (the one the banner pager gives the live banner's click) opens the live schedule, whose wall
     * lists the show once the app's init is in. Once the
     * app's init names the live service (signed in), the banner plays the show put on it, and a tap opens
     * the show's room.
     */
    @Test
    public void theServersLiveBannerOpensTheScheduleThenPlaysItsShow() throws Exception {
        ActivityController<LauncherActivity> launcher = null;
        try (StandIns standIns = new StandIns()) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (String name : new String[]{"banner_4to3.jpg", "banner_16to9.jpg"}) {
                    out.putNextEntry(new ZipEntry(name));
                    Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
            String image = standIns.content.putFile("/banner.zip", zip.toByteArray());
            standIns.content.addBanner("PF_YMK_LAUNCHER_BANNER_ROTATE", "LIVE_BANNER", image, "ybc://liveepg");
            standIns.content.addBanner("PF_YMK_LAUNCHER_BANNER_ROTATE", "EVENT_BANNER", image, "ybc://liveepg");
            // a show on the banner, its stream a second of silence
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]),
                    new AudioFormat(8000, 8, 1, false, false), 8000), AudioFileFormat.Type.WAVE, wav);
            standIns.live.addLive(5L, "Ann", "Spring looks");
            standIns.live.setPullUrl(5L, standIns.content.putFile("/show5.wav", wav.toByteArray()));
            standIns.live.promoteOnBanner(5L);
            standIns.social.addAccount("zoe@example.com", "secret1", 7L, "Zoe");
            launcher = Robolectric.buildActivity(LauncherActivity.class, launchIntent()).setup();
            LauncherActivity activity = launcher.get();
            ViewPager pager = activity.findViewById(R.id.launcher_banner_background_pager);
            Intent opened = null;
            for (int i = 0; i < 1500 && opened == null; i++) {
                Thread.sleep(20);
                // time goes on for the screen too: its layout places the pager on its first page
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                View live = pager.findViewById(R.id.live_preview_cover);
                if (live != null) {
                    live.performClick();
                    opened = shadowOf(activity).getNextStartedActivity();
                }
            }
            assertEquals(LiveEpgActivity.class.getName(), opened.getComponent().getClassName());
            // the banner's picture fills its page, and no player covers it while no show plays
            View page = activity.findViewById(R.id.launcher_banner_pager);
            assertEquals(page.getWidth(), page.findViewById(R.id.banner_cover).getWidth());
            assertFalse(page.findViewById(R.id.video_frame).isShown());
            // the wall it opens lists the show once the app's init is in
            ActivityController<LiveEpgActivity> wall = Robolectric.buildActivity(LiveEpgActivity.class, opened).setup();
            LiveAudienceShowTest.idleUntil(() -> LiveAudienceShowTest.texts(wall.get().getWindow().getDecorView()).contains("Spring looks"));
            assertTrue(LiveAudienceShowTest.texts(wall.get().getWindow().getDecorView()).contains("Spring looks"));
            wall.pause().stop().destroy();

            // signed in, the app's init names the live service; the launcher started again plays the show
            assertTrue(AppSignIn.logIn(activity, "zoe@example.com", "secret1"));
            launcher.pause().stop().destroy();
            launcher = Robolectric.buildActivity(LauncherActivity.class, launchIntent()).setup();
            activity = launcher.get();
            pager = activity.findViewById(R.id.launcher_banner_background_pager);
            String shown = null;
            Intent room = null;
            for (int i = 0; i < 1500 && room == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                View cover = pager.findViewById(R.id.live_preview_cover);
                if (cover != null && cover.getVisibility() == View.INVISIBLE) {
                    // it plays: its player in place of the banner's picture, with its host and title
                    shown = text(pager, R.id.live_caster_name) + " " + text(pager, R.id.live_title) + " " + pager.findViewById(R.id.video_frame).isShown();
                    pager.findViewById(R.id.video_frame).performClick();
                }
                room = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals("Ann Spring looks true", shown);
            assertEquals(LiveAudienceActivity.class.getName(), room.getComponent().getClassName());
            assertTrue(room.getStringExtra("BaseLiveFragment_KEY_LIVE_ROOM_INFO").contains("\"liveId\":5,"));
        } finally {
            if (launcher != null) {
                launcher.pause().stop().destroy();
            }
        }
    }

    /** A banner of a type this app does not know is left out: the server's other banner shows, and a tap opens its link. */
    @Test
    public void aBannerOfAnUnknownTypeLeavesTheOtherBannerShown() throws Exception {
        ActivityController<LauncherActivity> launcher = null;
        try (StandIns standIns = new StandIns()) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (String name : new String[]{"banner_4to3.jpg", "banner_16to9.jpg"}) {
                    out.putNextEntry(new ZipEntry(name));
                    Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
            String image = standIns.content.putFile("/banner.zip", zip.toByteArray());
            standIns.content.addBanner("PF_YMK_LAUNCHER_BANNER_ROTATE", "QUIZ_BANNER", image, "ybc://liveepg");
            standIns.content.addBanner("PF_YMK_LAUNCHER_BANNER_ROTATE", "EVENT_BANNER", image, "ybc://liveepg");
            launcher = Robolectric.buildActivity(LauncherActivity.class, launchIntent()).setup();
            LauncherActivity activity = launcher.get();
            Intent opened = null;
            for (int i = 0; i < 1500 && opened == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                View banner = activity.findViewById(R.id.banner_image);
                if (banner != null && banner.hasOnClickListeners()) {
                    banner.performClick();
                    opened = shadowOf(activity).getNextStartedActivity();
                }
            }
            assertNotNull(opened);
            assertEquals("ybc://liveepg", opened.getDataString());
        } finally {
            if (launcher != null) {
                launcher.pause().stop().destroy();
            }
        }
    }

    private static CharSequence text(View parent, int id) {
        View view = parent.findViewById(id);
        return view == null ? "" : ((TextView) view).getText();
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
