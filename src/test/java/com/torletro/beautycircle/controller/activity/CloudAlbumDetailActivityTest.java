/*
 * Seeds an account and one cloud photo with look JSON in StandIns, signs in and opens the Me tab's
 * Photos list. Tapping the first photo row starts CloudAlbumDetailActivity with the file name,
 * which WriteProductReviewActivityTest.next captures. The test builds that page and polls until
 * the edit button becomes visible and the look-details header shows. Each wait sleeps for
 * background work and advances the paused main looper, because the detail arrives asynchronously
 * from the server.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudAlbumDetailActivityTest {

    /**
     * A cloud album photo saved with a look, tapped on the Me tab's Photos, opens with its edit
     * button once the server gave its detail.
     */
    @Test
    public void photoWithALookOffersEdit() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            // The photo's after-image is a file URI under the app's cache directory.
            String after = new File(RuntimeEnvironment.getApplication().getCacheDir(), "after.jpg").toURI().toString();
            // The JSON names a look guid, a makeup version and a blush with one pattern and one
            // colour, and the page's look details later list these.
            standIns.social.addCloudFile("IMG_1.jpg", after, "{\"lookGuid\":\"look-1\",\"makeupVer\":\"1\","
                    + "\"blush\":{\"patternGuids\":[\"p-1\"],\"colors\":[{\"rgb\":\"FF8080\",\"intensity\":40}]}}");
            LauncherActivity launcher = FeedTests.launch().get();
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));
            launcher.findViewById(R.id.bottom_bar_tab_me).performClick();
            // The tab strip is the first child of bc_me_tabs. The third child of the strip's first
            // child is the tab that opens Photos.
            ViewGroup strip = (ViewGroup) ((ViewGroup) launcher.findViewById(R.id.bc_me_tabs)).getChildAt(0);
            ((ViewGroup) strip.getChildAt(0)).getChildAt(2).performClick();
            // The photo list is searched for from the root view, not under the tab strip.
            RecyclerView photos = launcher.findViewById(R.id.bc_me_tabs).getRootView().findViewById(R.id.bc_list_view);
            // Photos load asynchronously, so the test waits until a photo row has been laid out.
            FeedTests.waitFor(() -> photo(photos) != null);
            photo(photos).performClick();
            Intent intent = WriteProductReviewActivityTest.next(launcher, CloudAlbumDetailActivity.class);
            assertEquals("IMG_1.jpg", intent.getStringExtra("fileName"));
            CloudAlbumDetailActivity page = Robolectric.buildActivity(CloudAlbumDetailActivity.class, intent).setup().get();

            View edit = page.findViewById(R.id.cloud_album_detail_edit);
            // Polls up to 250 rounds of 20 ms, about 5 s. Each round sleeps for background work
            // and advances the main looper by the same 20 ms so delayed posts run.
            for (int i = 0; i < 250 && edit.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertEquals(View.VISIBLE, edit.getVisibility());
            // The look's details list its blush under the section header.
            View root = page.getWindow().getDecorView();
            for (int i = 0; i < 250 && !PostListActivityTest.shows(root, page.getString(R.string.details_look)); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(PostListActivityTest.shows(root, page.getString(R.string.details_look)));
        }
    }

    /** The album's row that shows a photo (the rows between are date headers), or null. */
    private static View photo(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(R.id.imageViewPhoto);
            if (image != null && image.getVisibility() == View.VISIBLE) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
