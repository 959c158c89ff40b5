package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;


@RunWith(RobolectricTestRunner.class)
public class EventPostsActivityTest {

    /** An event page with no server reachable ends on the list's empty view saying the network is off. */
    @Test
    public void eventPageWithoutServerShowsNetworkOff() throws Exception {
        EventPostsActivity page = open("ybc://specialevent/5?locale=en_US&typeName=contest");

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
        try (StandIns standIns = new StandIns()) {
            standIns.social.addKeyPost(6L, "Spring contest", standIns.social.addPost(8L, "Cherry cheeks"));
            EventPostsActivity page = open("ybc://specialevent/6?locale=en_US&typeName=contest");

            View root = page.getWindow().getDecorView();
            // the title is set when the page is delivered, which may come after the rows show
            for (int i = 0; i < 200 && !(PostListActivityTest.shows(root, "Cherry cheeks") && PostListActivityTest.shows(root, "Spring contest")); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(PostListActivityTest.shows(root, "Cherry cheeks"));
            assertTrue(PostListActivityTest.shows(root, "Spring contest"));
        }
    }

    /** The event page as its link opens it. */
    private static EventPostsActivity open(String link) throws Exception {
        Intent page = LiveAudienceShowTest.next(LiveAudienceShowTest.follow(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())));
        assertEquals(EventPostsActivity.class.getName(), page.getComponent().getClassName());
        return Robolectric.buildActivity(EventPostsActivity.class, page).setup().get();
    }
}
