/*
 * Drives the post page end to end under Robolectric, which records the activities an activity
 * starts rather than launching them. Each test that uses standIns seeds it with posts (and
 * sometimes accounts), opens the launcher's Discover feed, clicks into a post, and builds
 * PostActivity by hand from the recorded intent. The first test comments and likes, then hands the
 * launcher a result by hand and checks both the feed row and a reopened page. The others check the
 * cart link, the result that back returns, that this result survives recreation, and the load
 * error for a shared link. Helpers from FeedTests, PostListActivityTest and
 * WriteProductReviewActivityTest poll for conditions, find feed rows and fetch started intents.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.post.PostPageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

    /**
     * Signed in, a Home post's comment button opens the post at its comments, where the user writes
     * one and likes the post; the post shows both when it opens again.
     */
    @Test
    public void signedInUserLikesAndCommentsOnAnotherUsersPost() throws Exception {
        // StandIns is AutoCloseable, so the try block closes it even when an assertion fails part
        // way through.
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addListedUser(9L, "Mia", "Expert", "YMK");
            standIns.social.addPost(9L, "Smoky eyes");
            // Only the second post's id is kept, to read its like count back from standIns.social;
            // "Smoky eyes" is there so the test can check that the other row is still listed after
            // the feed reloads.
            long postId = standIns.social.addPost(9L, "Coral lips");
            ActivityController<LauncherActivity> app = FeedTests.launch();
            LauncherActivity launcher = app.get();
            // logIn reports whether sign-in worked; asserting it here stops the test before a
            // signed-out like or comment could fail in a less clear way.
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));
            launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
            // The list is looked up under discoveryPageContainer, so the one found is the Discover
            // tab's list.
            RecyclerView feed = launcher.findViewById(R.id.discoveryPageContainer).findViewById(R.id.bc_list_view);
            // The feed fills in after a request, so waitFor polls until the row is shown, not
            // merely created.
            FeedTests.waitFor(() -> PostListActivityTest.shows(feed, "Coral lips"));

            FeedTests.rowOf(feed, "Coral lips").findViewById(R.id.issue_btn_comment).performClick();
            // getNextStartedActivity takes the comment button's intent from the recorded queue;
            // its ShowComments extra is what opens the page at its comments.
            Intent comments = shadowOf(launcher).getNextStartedActivity();
            assertTrue(comments.getBooleanExtra("ShowComments", false));
            // setup() takes the page through create, start and resume. The page has no link to the
            // launcher here, so its result has to be delivered by hand later.
            PostActivity page = Robolectric.buildActivity(PostActivity.class, comments).setup().get();
            View root = page.getWindow().getDecorView();
            FeedTests.waitFor(() -> PostListActivityTest.shows(root, "Mia"));
            // With ShowComments set, the comment field holds focus as soon as the page opens.
            assertTrue(page.findViewById(R.id.post_comment_input).hasFocus());

            ((EditText) page.findViewById(R.id.post_comment_input)).setText("Lovely color");
            page.findViewById(R.id.post_comment_send).performClick();
            // sent: the field empties once the server has the comment (until then it shows the text itself)
            FeedTests.waitFor(() -> ((EditText) page.findViewById(R.id.post_comment_input)).length() == 0
                    && PostListActivityTest.shows(root, "Lovely color"));
            page.findViewById(R.id.issue_btn_like).performClick();
            FeedTests.waitFor(() -> "1".equals(((TextView) page.findViewById(R.id.like_text)).getText().toString()));
            // the count shows before the like's request is answered: Home reloads once the server has it
            FeedTests.waitFor(() -> standIns.social.getLikeCount(postId) == 1);

            // back on Home, the row shows her like and the comment, and the older post stays
            ShadowActivity.IntentForResult opened;
            // Earlier startActivityForResult entries may sit ahead of the feed's request in the
            // queue, so entries are popped until the one for PostActivity comes up; that entry is
            // the one the launcher answers below.
            do {
                opened = shadowOf(launcher).getNextStartedActivityForResult();
            } while (!PostActivity.class.getName().equals(opened.intent.getComponent().getClassName()));
            // The steps follow the real return path: the launcher is paused while the page is
            // shown, the page finishes, and the launcher gets its result before it resumes.
            // RESULT_CANCELED with no data means the feed's refresh cannot come from the page's
            // result data.
            app.pause();
            page.finish();
            shadowOf(launcher).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
            app.resume();
            FeedTests.waitFor(() -> PostListActivityTest.shows(feed, "Coral lips") && PostListActivityTest.shows(feed, "Smoky eyes")
                    && "1".equals(((TextView) FeedTests.rowOf(feed, "Coral lips").findViewById(R.id.issue_btn_comment_text)).getText().toString())
                    // both counts, whichever shows first (the post page also counts its comment on the post it shows)
                    && "1".equals(((TextView) FeedTests.rowOf(feed, "Coral lips").findViewById(R.id.like_text)).getText().toString()));
            // A selected like icon marks the signed-in viewer's own like, not just a count of one.
            assertTrue(FeedTests.rowOf(feed, "Coral lips").findViewById(R.id.like_ico).isSelected());

            FeedTests.rowOf(feed, "Coral lips").performClick();
            // A click on the row itself, rather than its comment button, opens the page without
            // the ShowComments extra.
            PostActivity again = Robolectric.buildActivity(PostActivity.class, WriteProductReviewActivityTest.next(launcher, PostActivity.class)).setup().get();
            View againRoot = again.getWindow().getDecorView();
            // Waiting on "Ann" as well makes the comment show with its author's name, Ann being
            // the account signed in at the start.
            FeedTests.waitFor(() -> PostListActivityTest.shows(againRoot, "Lovely color") && PostListActivityTest.shows(againRoot, "Ann"));
            assertTrue(again.findViewById(R.id.like_ico).isSelected());
            assertEquals("1", ((TextView) again.findViewById(R.id.like_text)).getText().toString());
            // With one comment the page uses the singular form, "1 comment".
            assertTrue(PostListActivityTest.shows(againRoot, "1 comment"));
            // the top bar's Comments button takes the user to the comment field
            again.findViewById(R.id.bc_top_bar_btn_right_sub).performClick();
            // Without ShowComments, focus reaches the comment field only through this top bar
            // button.
            assertTrue(again.findViewById(R.id.post_comment_input).hasFocus());
        }
    }

    /**
     * A Home post opens on its page, under the top bar, whose cart opens the web shop at the cart's checkout page;
     * back reports the post to Home.
     */
    @Test
    public void postPageCartOpensTheWebShopCheckout() throws Exception {
        try (StandIns standIns = new StandIns()) {
            // No account is added and no one signs in, so the page and its cart are checked for a
            // signed-out viewer.
            long postId = standIns.social.addPost(9L, "Coral lips");
            LauncherActivity launcher = FeedTests.launch().get();
            launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
            RecyclerView feed = launcher.findViewById(R.id.discoveryPageContainer).findViewById(R.id.bc_list_view);
            FeedTests.waitFor(() -> PostListActivityTest.shows(feed, "Coral lips"));
            FeedTests.rowOf(feed, "Coral lips").performClick();
            PostActivity page = Robolectric.buildActivity(PostActivity.class, WriteProductReviewActivityTest.next(launcher, PostActivity.class)).setup().get();

            FeedTests.waitFor(() -> PostListActivityTest.shows(page.getWindow().getDecorView(), "Coral lips"));
            View cart = page.findViewById(R.id.bc_top_bar_shop_cart);
            assertTrue(cart.isShown());
            cart.performClick();
            Intent shop = WriteProductReviewActivityTest.next(page, PfWebShopActivity.class);
            // The URL is also the assertion message, so a failure prints what was actually sent.
            // Only the prefix up to "cart-" is checked.
            assertTrue(shop.getStringExtra("RedirectUrl"), shop.getStringExtra("RedirectUrl").startsWith("http://127.0.0.1:8960/api/v7.7/files/shop/cart-"));
            // back hands Home the post's author and whether the viewer follows them
            assertTrue(page.findViewById(R.id.bc_top_bar_btn_back).isShown());
            page.findViewById(R.id.bc_top_bar_btn_back).performClick();
            // The page sets this result code on back, with the seeded id in the PostId extra; the
            // default of 0 makes a missing extra fail, since the seeded id is compared against it.
            assertEquals(48256, shadowOf(page).getResultCode());
            assertEquals(postId, shadowOf(page).getResultIntent().getLongExtra("PostId", 0));
        }
    }

    /** A post's page made anew (the phone turned) still reports the post to Home on back. */
    @Test
    public void recreatedPostPageReportsThePostOnBack() throws Exception {
        try (StandIns standIns = new StandIns()) {
            long postId = standIns.social.addPost(9L, "Coral lips");
            LauncherActivity launcher = FeedTests.launch().get();
            launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
            RecyclerView feed = launcher.findViewById(R.id.discoveryPageContainer).findViewById(R.id.bc_list_view);
            FeedTests.waitFor(() -> PostListActivityTest.shows(feed, "Coral lips"));
            FeedTests.rowOf(feed, "Coral lips").performClick();
            ActivityController<PostActivity> page = Robolectric.buildActivity(PostActivity.class, WriteProductReviewActivityTest.next(launcher, PostActivity.class)).setup();
            FeedTests.waitFor(() -> PostListActivityTest.shows(page.get().getWindow().getDecorView(), "Coral lips"));

            // recreate tears the activity down and builds a new one from its saved state, as
            // turning the phone does. From here on, page.get() returns the new instance, so it is
            // called again each time.
            page.recreate();
            FeedTests.waitFor(() -> PostListActivityTest.shows(page.get().getWindow().getDecorView(), "Coral lips"));
            // onBackPressed is called directly, which checks the result through the system back
            // path rather than the top bar button.
            page.get().onBackPressed();
            assertEquals(48256, shadowOf(page.get()).getResultCode());
            assertEquals(postId, shadowOf(page.get()).getResultIntent().getLongExtra("PostId", 0));
        }
    }

    /** A post's shared link, with no server to fetch the post from: the post's page shows the load error. */
    @Test
    public void sharedPostLinkWithoutServerShowsLoadError() throws Exception {
        // Both storage permissions are granted to the application before the link is handled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // BROWSABLE makes the intent look like one a browser sends for the shared link to post 12.
        // This test starts no StandIns, so there is nothing to serve that post.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(PostPageHelper.buildPostUrl(12L))).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity checks that the manifest routes this link to DeepLinkActivity, instead
        // of the test only assuming it.
        assertEquals(DeepLinkActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        DeepLinkActivity screen = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        // peekNextStartedActivity leaves the intent in the queue, so getNextStartedActivity below
        // still gets it.
        FeedTests.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The dialog showing now is kept so the loop below can tell when a newer dialog has
        // replaced it.
        Dialog waiting = ShadowDialog.getLatestDialog();
        PostActivity page = Robolectric.buildActivity(PostActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();

        // Polls at most 200 times at 20 ms each, about 4 seconds. It idles the main looper so that
        // posted callbacks run, and stops as soon as another dialog has become the latest.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == waiting; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The new dialog's message must be the network error string; the cast assumes that dialog
        // is an AlertDialog.
        assertEquals(page.getString(R.string.bc_error_network_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
