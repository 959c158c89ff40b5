package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;

import com.torletro.contentserver.ContentServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

/** Sending a feedback report from its preview page. */
@RunWith(RobolectricTestRunner.class)
public class Y4BPreviewFeedbackActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A send that cannot reach the server says so, and the user can back out of the wait to send again. */
    @Test
    public void failedSendLetsTheUserLeaveTheWait() throws Exception {
        server = new ContentServer(0, folder.getRoot()).start();
        QuickLaunchPreferenceHelper.setPreviousServer(server.getDomain());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Y4BPreviewFeedbackActivity.class)
                .putExtra("FeedbackDesc", "The camera is slow");
        Y4BPreviewFeedbackActivity page = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, intent).setup().get();

        server.stop();
        server = null;
        page.findViewById(R.id.bc_feedback_send).performClick();
        Dialog busy = ShadowDialog.getLatestDialog();
        String failed = page.getString(R.string.bc_feedback_message_send_fail);
        for (int i = 0; i < 100 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        busy.onBackPressed();
        assertFalse(busy.isShowing());
    }
}
