/*
 * Sends feedback from its preview page in three cases: a report the server keeps, one it refuses
 * for a malformed reply address, and one sent after the server has stopped. The first two reach
 * the preview through SettingsEntry.open and the edit page inside a StandIns block, and read the
 * kept mails from StandIns.content. The third starts the preview directly against a ContentServer
 * made by StandIns.content in a temporary folder. That server is held in the server field so the
 * After method stops it if the test ends early. sendFromSettings drives the pages up to the Send
 * click, and waitFor does the polling.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.contentserver.ContentServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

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
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

/** Sending a feedback report from its preview page. */
@RunWith(RobolectricTestRunner.class)
public class Y4BPreviewFeedbackActivityTest {

    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by the third test, which nulls it after stopping the server itself, so stopServer
     * stops it only if the test ended before that.
     */
    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Writes a report from Settings' "Send feedback" row and sends it from its preview. */
    private static Y4BPreviewFeedbackActivity sendFromSettings(String description, String email) throws Exception {
        SettingActivity settings = SettingsEntry.open();
        settings.findViewById(R.id.btn_send_feedback).performClick();
        // The settings start the edit page for a result, so its intent comes from
        // getNextStartedActivityForResult, as does the preview's below.
        Intent edit = shadowOf(settings).getNextStartedActivityForResult().intent;
        Y4BEditFeedbackActivity editPage = Robolectric.buildActivity(Y4BEditFeedbackActivity.class, edit).setup().get();
        ((EditText) editPage.findViewById(R.id.bc_feedback_description)).setText(description);
        ((EditText) editPage.findViewById(R.id.bc_feedback_email)).setText(email);
        editPage.findViewById(R.id.bc_feedback_next).performClick();
        Intent preview = shadowOf(editPage).getNextStartedActivityForResult().intent;
        Y4BPreviewFeedbackActivity page = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, preview).setup().get();
        // Returns right after the click; the send goes on off the main thread, and callers wait
        // for its outcome.
        page.findViewById(R.id.bc_feedback_send).performClick();
        return page;
    }

    /**
     * Polls up to 1000 rounds of 20 ms (about 20 s), idling the main looper each time; on timeout
     * it returns quietly and leaves the failure to the caller's assertions.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A two-line report reaches the server as a mail from the user to the feedback address, and the page says it was sent. */
    @Test
    public void reportFromSettingsIsKeptByTheServer() throws Exception {
        try (StandIns standIns = new StandIns()) {
            Y4BPreviewFeedbackActivity page = sendFromSettings("The camera is slow.\nIt freezes on the looks.", "mia@example.com");
            // The busy dialog shown on Send is kept so the wait can tell when a newer dialog has
            // replaced it.
            Dialog busy = ShadowDialog.getLatestDialog();
            // Both conditions are needed, because the mail can be stored before the result dialog
            // is shown.
            waitFor(() -> !standIns.content.getMails().isEmpty() && ShadowDialog.getLatestDialog() != busy);

            assertEquals(1, standIns.content.getMails().size());
            Map<String, String> mail = standIns.content.getMails().get(0);
            assertEquals("mia@example.com", mail.get("sender"));
            assertEquals("feedback@mail.example", mail.get("receviers"));
            // The mail text is the assertion message, so a failure shows what was sent; the
            // report's newline must come through unchanged.
            assertTrue(mail.get("text"), mail.get("text").contains("The camera is slow.\nIt freezes on the looks."));
            Dialog sent = ShadowDialog.getLatestDialog();
            assertTrue(sent.isShowing());
            assertEquals(page.getString(R.string.bc_feedback_dialog_send_ok),
                    ((TextView) sent.findViewById(R.id.alertDialog_text)).getText().toString());
        }
    }

    /** A report whose reply address is not one is refused by the server: the page says it was not sent, and nothing is kept. */
    @Test
    public void refusedReportSaysItWasNotSent() throws Exception {
        try (StandIns standIns = new StandIns()) {
            Y4BPreviewFeedbackActivity page = sendFromSettings("The camera is slow", "mia at example");
            String failed = page.getString(R.string.bc_feedback_message_send_fail);
            // The wait ends once the failure toast appears.
            waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            assertTrue(standIns.content.getMails().isEmpty());
        }
    }

    /** A send that cannot reach the server says so, and the user can back out of the wait to send again. */
    @Test
    public void failedSendLetsTheUserLeaveTheWait() throws Exception {
        // A server in the temporary folder is up while the page starts, then stopped before Send
        // so the request cannot reach it.
        server = StandIns.content(folder.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Y4BPreviewFeedbackActivity.class)
                .putExtra("FeedbackDesc", "The camera is slow");
        // The intent carries only a description extra, with no email.
        Y4BPreviewFeedbackActivity page = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, intent).setup().get();

        server.stop();
        server = null;
        page.findViewById(R.id.bc_feedback_send).performClick();
        Dialog busy = ShadowDialog.getLatestDialog();
        String failed = page.getString(R.string.bc_feedback_message_send_fail);
        // Waits up to 100 rounds of 100 ms (10 s) for the failure toast.
        for (int i = 0; i < 100 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // Back on the busy dialog must close it so the user can leave the wait.
        busy.onBackPressed();
        assertFalse(busy.isShowing());
    }
}
