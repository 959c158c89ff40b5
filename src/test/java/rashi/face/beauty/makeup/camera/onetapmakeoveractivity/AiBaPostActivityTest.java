/*
 * Adds a post on the social server, opens AiBaPostActivity on that post's id and ybc link, and
 * polls the main looper until the post title view shows the post's title.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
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
public class AiBaPostActivityTest {

    /** The AI result page's post link (AiResultPageAdapter) opens the post's page. */
    @Test
    public void opensThePostOfTheResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (StandIns standIns = new StandIns()) {
            long postId = standIns.social.addPost(8L, "AI look");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiBaPostActivity.class)
                    .putExtra("PostId", postId).putExtra("ShowTopPanel", true).putExtra("ScrollPosition", 0)
                    .putExtra("ForceHideRelatedPost", false).setData(Uri.parse("ybc://post/" + postId));
            AiBaPostActivity page = Robolectric.buildActivity(AiBaPostActivity.class, intent).setup().get();

            // the page loads the post from the server
            for (int i = 0; i < 500 && !title(page).equals("AI look"); i++) {
                // Each of up to 500 rounds sleeps 20 ms and then idles the main looper so work
                // posted there runs, which caps the wait near 10 s.
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // The loop just stops when its rounds run out, so this check is what fails if the
            // title never arrived.
            assertEquals("AI look", title(page));
        }
    }

    private static String title(AiBaPostActivity page) {
        TextView title = page.findViewById(R.id.post_title);
        // A null title view reads as an empty string, so the wait loop keeps polling instead of
        // throwing.
        return title == null ? "" : title.getText().toString();
    }
}
