/*
 * Robolectric tests of the search screen, reached either through its deep links or through the
 * launcher's search tab. Tests that need results run a BeautyCircleServer built on the app's
 * production init URL string. They always stop that server and reset NetworkService's static
 * initResponse in finally, because both outlive a single test. waitFor polls a condition while
 * idling the main looper, so results delivered asynchronously reach the views.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class PfSearchActivityTest {

    /** A search (its link) with no server reachable ends on the list's empty view saying the network is off. */
    @Test
    public void searchWithoutServerShowsNetworkOff() throws Exception {
        // No server is started here, so the search's request fails and the list falls back to its
        // empty view.
        PfSearchActivity search = open("ybc://search/lipstick");

        View empty = search.findViewById(R.id.empty_layout);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The empty layout's first child is the message text view; it must read the network-off
        // string.
        assertEquals(search.getString(R.string.bc_error_network_off), ((TextView) ((ViewGroup) empty).getChildAt(0)).getText().toString());
    }

    /**
     * The Search tab's search finds the posts and the people a typed keyword names; a person found
     * leads to their page, and a keyword that matches nothing says so.
     */
    @Test
    public void searchTabFindsPostsAndPeople() throws Exception {
        // The server is built on the app's production init URL resource, which is what the app
        // reads at start-up to find its services.
        BeautyCircleServer server = new BeautyCircleServer(
                RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            // Only user 8 is listed; post 9 belongs to no listed user and should not match the
            // keyword at all.
            server.addListedUser(8L, "Mia Rose", "Expert", "YMK");
            server.addPost(8L, "Rose lips");
            server.addPost(9L, "Smoky eyes");
            PfSearchActivity search = openSearch();
            View root = search.getWindow().getDecorView();
            type(search, "rose");
            waitFor(() -> PostListActivityTest.shows(root, "Rose lips"));
            // The keyword matches the first post's text only, so the second post must not be
            // shown.
            assertFalse(PostListActivityTest.shows(root, "Smoky eyes"));

            search.findViewById(R.id.bc_search_tab_people).performClick();
            waitFor(() -> PostListActivityTest.shows(root, "Mia Rose"));
            // display_name sits two levels inside the clickable row, so the click is sent to its
            // grandparent.
            View row = search.findViewById(R.id.display_name);
            ((View) row.getParent().getParent()).performClick();
            Intent page = shadowOf(search).getNextStartedActivity();
            assertEquals(PostListActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(8L, page.getLongExtra("UserId", 0));

            // A second search on the same screen must replace the earlier results with the empty
            // view when the keyword matches nothing.
            type(search, "glitter");
            View empty = search.findViewById(R.id.empty_layout);
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertTrue(PostListActivityTest.shows(empty, search.getString(R.string.bc_list_empty)));
        } finally {
            server.stop();
            // Resetting the static init response keeps a later test from reusing this server's
            // reply after the server has stopped.
            NetworkService.initResponse = null;
        }
    }

    /** A tag search (as a post's hashtag link opens it) lists the server's posts tagged so, and no others. */
    @Test
    public void tagSearchListsTheTaggedPosts() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer(
                RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            server.addPost(8L, "Rosy cheeks", "blush");
            // This post's text contains the word but it carries a different tag, so the tag search
            // must leave it out.
            server.addPost(8L, "Blush free eyes", "eyeliner");
            PfSearchActivity search = open("ybc://searchtag/blush");

            View root = search.getWindow().getDecorView();
            waitFor(() -> PostListActivityTest.shows(root, "Rosy cheeks"));
            assertFalse(PostListActivityTest.shows(root, "Blush free eyes"));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }

    /**
     * Opens search the way a user does: the launch intent, then the bottom-bar search tab, then
     * the top search button.
     */
    private static PfSearchActivity openSearch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        launcher.findViewById(R.id.bottom_bar_tab_search).performClick();
        // The tab switch must run before its search button can be found and clicked.
        ShadowLooper.idleMainLooper();
        launcher.findViewById(R.id.search_top_button).performClick();
        return Robolectric.buildActivity(PfSearchActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** The search as its link opens it. */
    static PfSearchActivity open(String link) throws Exception {
        Intent search = LiveAudienceShowTest.next(LiveAudienceShowTest.follow(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())));
        assertEquals(PfSearchActivity.class.getName(), search.getComponent().getClassName());
        return Robolectric.buildActivity(PfSearchActivity.class, search).setup().get();
    }

    /**
     * Sets the keyword and taps go; the results arrive asynchronously, so callers wait with
     * waitFor.
     */
    private static void type(PfSearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.bc_search_text)).setText(keyword);
        search.findViewById(R.id.bc_search_go).performClick();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times, 20 ms apart, so about 5 seconds; each pass idles the main
        // looper so posted UI work runs.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Asserting once more after the loop makes a timeout fail the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }
}
