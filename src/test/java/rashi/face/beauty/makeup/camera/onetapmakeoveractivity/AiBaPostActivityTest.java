package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AiBaPostActivityTest {

    /** The AI result page's post link (AiResultPageAdapter) opens the post's page. */
    @Test
    public void opensThePostOfTheResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Post post = new Post();
        post.postId = 31L;
        post.title = "AI look";
        DatabaseManager.getFirstDao().insertPosts(new Post[]{post});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiBaPostActivity.class)
                .putExtra("PostId", 31L).putExtra("ShowTopPanel", true).putExtra("ScrollPosition", 0)
                .putExtra("ForceHideRelatedPost", false).setData(Uri.parse("ybc://post/31"));
        AiBaPostActivity page = Robolectric.buildActivity(AiBaPostActivity.class, intent).setup().get();

        for (int i = 0; i < 200 && page.findViewById(R.id.post_title) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("AI look", ((TextView) page.findViewById(R.id.post_title)).getText().toString());
    }
}
