package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.renvivel.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

    /** A post the feed has stored opens on its page with its title and text. */
    @Test
    public void storedPostShowsItsContent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Post post = new Post();
        post.postId = 21L;
        post.title = "Spring look";
        post.content = "Peach blush";
        DatabaseManager.getFirstDao().insertPosts(new Post[]{post});
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openPost(caller, post, "discover");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PostActivity page = Robolectric.buildActivity(PostActivity.class, intent).setup().get();

        for (int i = 0; i < 200 && page.findViewById(R.id.post_title) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        TextView title = page.findViewById(R.id.post_title);
        assertEquals("Spring look", title.getText().toString());
        assertEquals("Peach blush", ((TextView) page.findViewById(R.id.post_content)).getText().toString());
        assertTrue(title.isShown());
    }

    /** A post the server keeps opens by its id on its page, with the top bar (and its shop cart) over it; back reports the post to the caller. */
    @Test
    public void serverPostOpensByIdUnderTheTopBarAndBackReportsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            long postId = server.addPost(8L, "Autumn eyes");
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.openPost(caller, postId, false, 0, "discover", null, "post");
            PostActivity page = Robolectric.buildActivity(PostActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

            for (int i = 0; i < 200 && !PostListActivityTest.shows(page.getWindow().getDecorView(), "Autumn eyes"); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Autumn eyes", ((TextView) page.findViewById(R.id.post_title)).getText().toString());
            assertTrue(page.findViewById(R.id.bc_top_bar_btn_back).isShown());
            // back hands the caller the post's author and whether the viewer follows them
            page.findViewById(R.id.bc_top_bar_btn_back).performClick();
            assertEquals(48256, shadowOf(page).getResultCode());
            assertEquals(postId, shadowOf(page).getResultIntent().getLongExtra("PostId", 0));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }

    /** A post opened by an id that is not stored (no server to fetch it) shows the load error. */
    @Test
    public void unknownPostShowsLoadError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openPost(caller, 12L, false, 0, "discover", "12", "post");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PostActivity page = Robolectric.buildActivity(PostActivity.class, intent).setup().get();

        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.getString(R.string.bc_error_network_error), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
