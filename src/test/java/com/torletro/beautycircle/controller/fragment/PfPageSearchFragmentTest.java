/*
 * Robolectric tests that start the launcher from the app's own launch intent, switch the bottom
 * bar to Search, and check the PfSearchActivity intent that the search page starts. The first test
 * taps the page's search button. The second first starts a BeautyCircleServer at the production
 * init URL and seeds two posts, then polls until the trending grid has two tags, reads their texts
 * and taps the first. Its finally block stops the server and clears the static
 * NetworkService.initResponse, so no later test in the process starts with this server's init
 * reply.
 */
package com.torletro.beautycircle.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.PfSearchActivity;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class PfPageSearchFragmentTest {

    /** The bottom bar's Search tab shows the search page, whose search button opens the post search. */
    @Test
    public void searchTabOpensPostSearch() {
        // The package manager resolves the activity that the manifest marks as the app's launcher,
        // and buildActivity below casts it to LauncherActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, resume and visible, so the bottom bar's views exist and
        // accept clicks.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        launcher.findViewById(R.id.bottom_bar_tab_search).performClick();
        // Runs the main-thread work posted by the tab switch, so the search page is in place
        // before it is looked up and checked with isShown.
        ShadowLooper.idleMainLooper();

        View page = launcher.findViewById(R.id.searchPageContainer);
        assertTrue(page.isShown());
        page.findViewById(R.id.search_top_button).performClick();
        // getNextStartedActivity hands back a recorded start and removes it; it is null when
        // nothing was started, and the assertion below would then throw.
        Intent search = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PfSearchActivity.class.getName(), search.getComponent().getClassName());
        // The default is false, so this passes only if the button put IsTag=true into the intent.
        assertTrue(search.getBooleanExtra("IsTag", false));
    }

    /** The search page lists the server's trending tags (most posted first); a tag opens its tag search. */
    @Test
    public void searchPageShowsTrendingTags() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer(
                RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            // "lipstick" is on two posts and "pink" on one, which gives the expected order of the
            // grid: lipstick at child 0, pink at child 1.
            server.addPost(8L, "Red lips", "lipstick");
            server.addPost(8L, "Pink lips", "lipstick", "pink");
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
            launcher.findViewById(R.id.bottom_bar_tab_search).performClick();

            w.HorizontalGridView tags = launcher.findViewById(R.id.bc_search_trending_tag);
            // Waits at most 250 rounds, about 5 seconds. Each round sleeps 20 ms of real time for
            // the server reply and advances the paused main looper by 20 ms. If the grid never
            // reaches two children, getChildAt below returns null and the test fails.
            for (int i = 0; i < 250 && tags.getChildCount() != 2; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertEquals("lipstick", ((TextView) tags.getChildAt(0).findViewById(R.id.bc_trending_tag_text)).getText().toString());
            assertEquals("pink", ((TextView) tags.getChildAt(1).findViewById(R.id.bc_trending_tag_text)).getText().toString());
            // Position 0 and id 0 stand for a tap on the first tag's row, which should carry
            // "lipstick" as SearchKeyword.
            tags.performItemClick(tags.getChildAt(0), 0, 0);
            Intent search = shadowOf(launcher).getNextStartedActivity();
            assertEquals(PfSearchActivity.class.getName(), search.getComponent().getClassName());
            assertEquals("lipstick", search.getStringExtra("SearchKeyword"));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }
}
