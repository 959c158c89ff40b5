package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class EventPostsActivityTest {

    /** An event page with no server reachable ends on the list's empty view saying the network is off. */
    @Test
    public void eventPageWithoutServerShowsNetworkOff() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openEventPage(caller, 5L, "en_US", false, "banner", null, "5", "contest");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        EventPostsActivity page = Robolectric.buildActivity(EventPostsActivity.class, intent).setup().get();

        View empty = page.findViewById(R.id.empty_layout);
        for (int i = 0; i < 200 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(page.getString(R.string.bc_error_network_off), ((TextView) ((ViewGroup) empty).getChildAt(0)).getText().toString());
    }

    /** An event page lists the posts the server files under the event, under the event's title. */
    @Test
    public void eventPageListsTheEventsPosts() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            server.addKeyPost(6L, "Spring contest", server.addPost(8L, "Cherry cheeks"));
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.openEventPage(caller, 6L, "en_US", false, "banner", null, "6", "contest");
            EventPostsActivity page = Robolectric.buildActivity(EventPostsActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

            View root = page.getWindow().getDecorView();
            // the title is set when the page is delivered, which may come after the rows show
            for (int i = 0; i < 200 && !(PostListActivityTest.shows(root, "Cherry cheeks") && PostListActivityTest.shows(root, "Spring contest")); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(PostListActivityTest.shows(root, "Cherry cheeks"));
            assertTrue(PostListActivityTest.shows(root, "Spring contest"));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }
}
