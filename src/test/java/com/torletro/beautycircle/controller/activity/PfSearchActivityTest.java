package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.renvivel.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PfSearchActivityTest {

    /** A search with no server reachable ends on the list's empty view saying the network is off. */
    @Test
    public void searchWithoutServerShowsNetworkOff() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.startSearchActivity(caller, false, "lipstick", false, "search");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PfSearchActivity search = Robolectric.buildActivity(PfSearchActivity.class, intent).setup().get();

        View empty = search.findViewById(R.id.empty_layout);
        for (int i = 0; i < 200 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(search.getString(R.string.bc_error_network_off), ((TextView) ((ViewGroup) empty).getChildAt(0)).getText().toString());
    }

    /** A tag search (as a post's hashtag link opens it) lists the server's posts tagged so, and no others. */
    @Test
    public void tagSearchListsTheTaggedPosts() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            server.addPost(8L, "Rosy cheeks", "blush");
            server.addPost(8L, "Smoky eyes", "eyeliner");
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.startSearchActivity(caller, true, "blush", false, "deeplink");
            PfSearchActivity search = Robolectric.buildActivity(PfSearchActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

            View root = search.getWindow().getDecorView();
            for (int i = 0; i < 250 && !PostListActivityTest.shows(root, "Rosy cheeks"); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(PostListActivityTest.shows(root, "Rosy cheeks"));
            assertFalse(PostListActivityTest.shows(root, "Smoky eyes"));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }
}
