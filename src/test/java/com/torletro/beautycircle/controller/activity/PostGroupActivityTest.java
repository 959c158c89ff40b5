/*
 * Checks that PostGroupActivity shows the Title extra, and lists in a PostGroupFragment only the
 * posts whose ids come in the PostIds extra. A BeautyCircleServer is started at the production
 * init URL from the app's resources, and the posts are added to it. The finally block stops the
 * server and nulls NetworkService.initResponse, so nothing from this run carries into later tests
 * even when an assertion fails.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.PostGroupFragment;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PostGroupActivityTest {

    /** The group screen shows its title and, in its list fragment, the posts of the group's ids. */
    @Test
    public void showsTheTitleAndTheGroupsPosts() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
        try {
            // Author 7 has two posts but only one goes into PostIds, so the list must filter by
            // id, not by author.
            long first = server.addPost(7L, "Smoky eyes for evening");
            server.addPost(7L, "Not in the group");
            long second = server.addPost(8L, "Coral lips");

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostGroupActivity.class)
                    .putExtra("Title", "Evening looks")
                    .putExtra("PostIds", new long[]{first, second});
            PostGroupActivity group = Robolectric.buildActivity(PostGroupActivity.class, intent).setup().get();

            View root = group.getWindow().getDecorView();
            // The title comes straight from the intent extra, so it is checked at once without
            // waiting.
            assertTrue(PostListActivityTest.shows(root, "Evening looks"));
            assertTrue(group.getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel) instanceof PostGroupFragment);
            // Up to 250 rounds of a real 20 ms sleep plus 20 ms of idled looper time, about 5
            // seconds. The loop stops once the second post shows, and the asserts after it give
            // the verdict.
            for (int i = 0; i < 250 && !PostListActivityTest.shows(root, "Coral lips"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(PostListActivityTest.shows(root, "Smoky eyes for evening"));
            assertTrue(PostListActivityTest.shows(root, "Coral lips"));
            assertFalse(PostListActivityTest.shows(root, "Not in the group"));
        } finally {
            server.stop();
            NetworkService.initResponse = null;
        }
    }
}
