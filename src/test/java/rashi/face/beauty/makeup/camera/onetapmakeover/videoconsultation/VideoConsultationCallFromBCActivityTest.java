package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.BCRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.Reminder;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

/** A brand's call link (ymk://action_consult/brand_call_from_bc_brand, as a call hands on to another advisor). */
// The consultation tests' own sandbox (see VideoConsultationUserActivityTest).
@Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation")
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationCallFromBCActivityTest {

    private static Activity open(String activeAdvisors) throws InterruptedException {
        Activity redirect = Reminder.open(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "ymk://action_consult/brand_call_from_bc_brand?BrandId=7&BrandName=Lux&FeePerMin=0&BrandActiveBA=" + activeAdvisors)));
        Activity activity = Reminder.next(redirect);
        assertTrue(activity instanceof VideoConsultationCallFromBCActivity);
        return activity;
    }

    @Test
    public void callingABrandAsksASignedOutUserToSignIn() throws Exception {
        try (StandIns servers = new StandIns()) {
            VideoConsultationUserActivityTest.launch();

            Activity activity = open("3");

            assertEquals("Lux", ((TextView) activity.findViewById(R.id.callFromBcName)).getText().toString());
            assertEquals(activity.getString(R.string.calling_a_ba), ((TextView) activity.findViewById(R.id.callFromBcStatus)).getText().toString());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(BCRegisterActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void aSignedInUsersCallEntersTheMeetingWithTheServersCallId() throws Exception {
        try (StandIns servers = new StandIns()) {
            VideoConsultationUserActivityTest.logIn(servers, "bob@example.com", 5L, "Bob");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

            Activity activity = open("1");
            Intent meeting = Reminder.waitFor(() -> shadowOf(activity).getNextStartedActivity());

            assertEquals(VideoConsultationActivity.class.getName(), meeting.getComponent().getClassName());
            assertEquals(servers.consultation.getCallIds().get(0), ((MeetingInfo) meeting.getParcelableExtra("MEETING_INFO")).getCallId());
        } finally {
            VideoConsultationUtility.getManager().leaveMeeting();
        }
    }

    @Test
    public void aBrandWithoutActiveAdvisorsShowsOffline() throws Exception {
        try (StandIns servers = new StandIns()) {
            VideoConsultationUserActivityTest.launch();

            Activity activity = open("0");

            assertEquals(activity.getString(R.string.offline), ((TextView) activity.findViewById(R.id.callFromBcStatus)).getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
