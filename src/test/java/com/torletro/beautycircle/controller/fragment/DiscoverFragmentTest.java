/*
 * Launches the app's launcher screen, taps the Home tab of its bottom bar and inspects the feed.
 * The first test runs with no server, waits for a toast, and expects the network error text while
 * the list and trending heading are still shown. The second starts a local BeautyCircleServer at
 * the production init URL from resources and adds three posts. It waits until the list has a third
 * row with a title, then expects the titles in reverse order of adding. Both tests wait by
 * sleeping and draining the main looper, so results posted from background work get handled.
 */
package com.torletro.beautycircle.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    /** The bottom bar's Home tab shows the feed on its trending list; with no server it says the network failed. */
    @Test
    public void homeTabShowsFeedAndNetworkError() throws Exception {
        // The package's launch intent, so the launcher starts as it would from the home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
        // Up to 200 rounds of 20 ms, about 4 s, stopping as soon as any toast has appeared.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        View feed = launcher.findViewById(R.id.discoveryPageContainer);
        assertTrue(feed.isShown());
        assertTrue(feed.findViewById(R.id.bc_list_view).isShown());
        assertTrue(feed.findViewById(R.id.bc_home_trending_text).isShown());
        assertEquals(launcher.getString(R.string.bc_error_network_error), ShadowToast.getTextOfLatestToast());
    }

    /** The Home tab lists the server's posts on its trending list, newest first, several on one screen. */
    @Test
    public void homeTabListsTheServersPosts() throws Exception {
        // Built on the app's own production init URL from resources, so the app's requests reach
        // this server.
        BeautyCircleServer server = new BeautyCircleServer(
                RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            server.addPost(7L, "Smoky eyes for the evening");
            server.addPost(7L, "Coral lips");
            server.addPost(7L, "Glossy lids");
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
            launcher.findViewById(R.id.bottom_bar_tab_discover).performClick();
            RecyclerView list = launcher.findViewById(R.id.discoveryPageContainer).findViewById(R.id.bc_list_view);
            // Up to 250 rounds of 20 ms; a third row that exists but has no post_title view yet
            // would make the title reads below fail, so both are awaited.
            for (int i = 0; i < 250 && (list.getChildCount() < 3 || list.getChildAt(2).findViewById(R.id.post_title) == null); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }

            assertTrue(list.getChildCount() > 2);
            assertEquals("Glossy lids", ((TextView) list.getChildAt(0).findViewById(R.id.post_title)).getText().toString());
            assertEquals("Coral lips", ((TextView) list.getChildAt(1).findViewById(R.id.post_title)).getText().toString());
            assertEquals("Smoky eyes for the evening", ((TextView) list.getChildAt(2).findViewById(R.id.post_title)).getText().toString());
            // The third row must be at least partly visible, which shows that several posts fit on
            // one screen.
            assertTrue(list.getChildAt(2).getGlobalVisibleRect(new Rect()));
        } finally {
            server.stop();
            // Clears the static init response so that the next test does not start with this
            // server's response.
            NetworkService.initResponse = null;
        }
    }
}
