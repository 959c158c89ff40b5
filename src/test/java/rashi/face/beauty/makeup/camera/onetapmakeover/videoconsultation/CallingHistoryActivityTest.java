/*
 * Drives the consultation flow against StandIns servers, from the brand wall to
 * CallingHistoryActivity. A logged-in user with recorded calls opens the wall through the
 * reminder. openFirstRow taps the first recent-call row and lands on the history of calls with
 * that advisor. One test checks the name, date, recent-calls label and the offline dialog. The
 * other follows the call button into VideoConsultationActivity and checks the server's call id.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.Reminder;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

// The consultation tests' own sandbox (see VideoConsultationUserActivityTest).
@Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation")
@RunWith(RobolectricTestRunner.class)
public class CallingHistoryActivityTest {

    /**
     * A user who called an advisor finds the advisor among the brand wall's recent calls; the row
     * opens the calls with that advisor (the history link, ymk://action_consult/calling_history).
     * The advisor is offline: the page's call button says so.
     */
    @Test
    public void aUsersCallsWithTheAdvisorAreListedFromTheServer() throws Exception {
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.addBrand(8, "Mira", 0);
            servers.consultation.addAdvisor(43, "Ben", 8, false);
            // The same user has two calls at different times, and the later one is with the
            // offline advisor of a second brand. The test expects the advisor of that later call
            // in the first row.
            servers.consultation.addCall(5, "Bob", 42, 1600000000000L);
            servers.consultation.addCall(5, "Bob", 43, 1700000000000L);
            VideoConsultationUserActivityTest.logIn(servers, "bob@example.com", 5L, "Bob");
            Activity wall = Reminder.open();
            // Waiting for the name shows that the wall has loaded its recent calls before the row
            // is looked up.
            assertTrue(Reminder.waitFor(wall.getWindow().getDecorView(), "Ben"));

            Activity activity = openFirstRow(wall);

            View root = activity.getWindow().getDecorView();
            assertTrue(Reminder.waitFor(root, "Ben"));
            // The expected date text uses the same pattern and US locale, applied to the later
            // call's timestamp in the default time zone.
            assertTrue(Reminder.waitFor(root, new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date(1700000000000L))));
            assertTrue(Reminder.waitFor(root, activity.getString(R.string.recents_call)));

            activity.findViewById(R.id.ba_calling_button).performClick();
            // That advisor was added as not online, so the call button shows a dialog and does not
            // start a call.
            assertTrue(Reminder.waitFor(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ben is not online"));
        }
    }

    /** The history's call button on an online advisor calls that advisor: the call enters the meeting with the server's call id. */
    @Test
    public void theHistorysCallButtonCallsTheOnlineAdvisor() throws Exception {
        try (StandIns servers = new StandIns()) {
            servers.consultation.addBrand(7, "Lux", 0);
            servers.consultation.addAdvisor(42, "Ann", 7, true);
            servers.consultation.addCall(5, "Bob", 42, 1600000000000L);
            VideoConsultationUserActivityTest.logIn(servers, "bob@example.com", 5L, "Bob");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            Activity wall = Reminder.open();
            assertTrue(Reminder.waitFor(wall.getWindow().getDecorView(), "Ann"));
            Activity history = openFirstRow(wall);
            assertTrue(Reminder.waitFor(history.getWindow().getDecorView(), "Ann"));

            history.findViewById(R.id.ba_calling_button).performClick();
            Activity call = Reminder.next(history);
            assertTrue(call instanceof VideoConsultationCallFromBCActivity);
            // The call screen starts the meeting activity itself, so the test polls its shadow
            // until a started intent appears.
            Intent meeting = Reminder.waitFor(() -> shadowOf(call).getNextStartedActivity());
            assertEquals(VideoConsultationActivity.class.getName(), meeting.getComponent().getClassName());
            // The meeting info parcel must carry the first call id the server handed out.
            assertEquals(servers.consultation.getCallIds().get(0), ((MeetingInfo) meeting.getParcelableExtra("MEETING_INFO")).getCallId());
        } finally {
            // Leaves the meeting through the shared manager even when an assertion failed, so no
            // meeting state reaches the next test.
            VideoConsultationUtility.getManager().leaveMeeting();
        }
    }

    /** The brand wall's first recent call, tapped: the calls with that advisor (through the history link). */
    private static Activity openFirstRow(Activity wall) throws InterruptedException {
        // Starts from the first advisor-name view found and climbs its parents up to the direct
        // child of the RecyclerView, which is the row item view.
        View row = wall.findViewById(R.id.ba_name_text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Reminder.next is applied twice because the history page is the second activity started
        // after the tap.
        Activity activity = Reminder.next(Reminder.next(wall));
        assertTrue(activity instanceof CallingHistoryActivity);
        return activity;
    }
}
