package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.service.WritePostService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class WritePostActivityTest {

    /**
     * Signed in, Home's Post button lets the user pick a photo from the gallery; the composer posts
     * it with the text and the text's tags, and Home then lists the post with its photo.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signedInUserPostsAPhotoThatShowsInHome() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addPost(9L, "Coral lips");
            ActivityController<LauncherActivity> app = FeedTests.launch();
            LauncherActivity launcher = app.get();
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));
            launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
            RecyclerView feed = launcher.findViewById(R.id.discoveryPageContainer).findViewById(R.id.bc_list_view);
            FeedTests.waitFor(() -> PostListActivityTest.shows(feed, "Coral lips"));

            launcher.findViewById(R.id.top_bar_btn_add_post).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // the gallery answers with a photo of the device
            shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(devicePhoto())));
            Intent compose = shadowOf(launcher).getNextStartedActivity();
            assertEquals(WritePostActivity.class.getName(), compose.getComponent().getClassName());

            WritePostActivity composer = Robolectric.buildActivity(WritePostActivity.class, compose).setup().get();
            ShadowLooper.idleMainLooper();
            assertNotNull(((ImageView) composer.findViewById(R.id.write_post_image)).getDrawable());
            ((EditText) composer.findViewById(R.id.write_post_title)).setText("Peach cheeks");
            ((EditText) composer.findViewById(R.id.write_post_content)).setText("Soft and warm #blush");
            composer.findViewById(R.id.write_post_send).performClick();
            FeedTests.waitFor(composer::isFinishing);

            // back on the launcher, Home lists the new post above the older one, and so does her Me tab
            app.pause().resume();
            FeedTests.waitFor(() -> PostListActivityTest.shows(feed, "Peach cheeks") && PostListActivityTest.shows(feed, "Coral lips"));
            View row = FeedTests.rowOf(feed, "Peach cheeks");
            assertTrue(row.findViewById(R.id.post_cover).isShown());
            launcher.findViewById(R.id.bottom_bar_tab_me).performClick();
            View me = launcher.findViewById(R.id.bc_me_tabs).getRootView();
            FeedTests.waitFor(() -> PostListActivityTest.shows(me, "Peach cheeks"));
            launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
            // the tag search finds it by its hashtag
            PfSearchActivity search = PfSearchActivityTest.open("ybc://searchtag/blush");
            FeedTests.waitFor(() -> PostListActivityTest.shows(search.getWindow().getDecorView(), "Peach cheeks"));
        }
    }

    /**
     * Signed in, a video shared from another app that cannot be uploaded (no frame to read for its
     * thumbnail, and an upload step the server does not take): sending tells the user the upload
     * failed and keeps the draft, rather than waiting for ever.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSharedVideoThatCannotUploadTellsTheUploadFailed() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            assertTrue(AppSignIn.logIn(FeedTests.launch().get(), "ann@example.com", "secret1"));
            Application app = RuntimeEnvironment.getApplication();
            File video = new File(app.getExternalFilesDir(null), "clip.mp4");
            try (FileOutputStream out = new FileOutputStream(video)) {
                out.write(new byte[2048]);
            }
            WritePostService service = Robolectric.buildService(WritePostService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WritePostService.class), service.onBind(null));
            Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
            Activity shared = Robolectric.buildActivity(LauncherActivity.class, share).setup().get();
            ShadowLooper.idleMainLooper();
            // a signed-in user agrees to the privacy terms first
            ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn).performClick();
            ShadowLooper.idleMainLooper();
            Intent compose = shadowOf(shared).getNextStartedActivity();
            assertEquals(WritePostActivity.class.getName(), compose.getComponent().getClassName());

            WritePostActivity composer = Robolectric.buildActivity(WritePostActivity.class, compose).setup().get();
            ShadowLooper.idleMainLooper();
            ((EditText) composer.findViewById(R.id.write_post_content)).setText("My new look");
            composer.findViewById(R.id.write_post_send).performClick();
            String failed = composer.getString(R.string.bc_write_post_message_upload_photo_fail);
            // the upload's requests are retried for some seconds before it gives up
            BooleanSupplier told = () -> ShadowDialog.getLatestDialog() != null
                    && PostListActivityTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed);
            for (int i = 0; i < 1500 && !told.getAsBoolean(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(told.getAsBoolean());
            assertFalse(composer.isFinishing());
        }
    }

    /** An empty post (the composer of the create-post link) is not sent; signed out, sending asks for the sign-in and keeps the draft. */
    @Test
    public void emptyPostIsRefusedAndSignedOutPostAsksToSignIn() throws Exception {
        Intent compose = LiveAudienceShowTest.next(LiveAudienceShowTest.follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://createpost"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())));
        WritePostActivity composer = Robolectric.buildActivity(WritePostActivity.class, compose).setup().get();

        composer.findViewById(R.id.write_post_send).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(composer).getNextStartedActivity());

        ((EditText) composer.findViewById(R.id.write_post_title)).setText("My look");
        ((EditText) composer.findViewById(R.id.write_post_content)).setText("Red lips today");
        composer.findViewById(R.id.write_post_send).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(BCRegisterActivity.class.getName(), shadowOf(composer).getNextStartedActivity().getComponent().getClassName());
        assertFalse(composer.isFinishing());
        assertEquals("Red lips today", ((EditText) composer.findViewById(R.id.write_post_content)).getText().toString());
    }

    /** A look the app shares to a post, its photo among the app's own files (as the look sharing page saves it), shows that photo. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lookSharedByTheAppShowsItsPhoto() throws Exception {
        File look = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shareLook/my-look.jpg");
        look.getParentFile().mkdirs();
        Files.copy(devicePhoto().toPath(), look.toPath());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
        param.imageUri = look.getPath();
        Intents.launchShareIn(caller, null, param);
        ShareInActivity composer = Robolectric.buildActivity(ShareInActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();

        assertNotNull(((ImageView) composer.findViewById(R.id.write_post_image)).getDrawable());
    }

    /**
     * A photo on the device's storage; the device runs the composer's upload service when it is
     * bound.
     */
    static File devicePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getExternalFilesDir(null), "peach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        WritePostService service = Robolectric.buildService(WritePostService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WritePostService.class), service.onBind(null));
        return photo;
    }
}
