package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.BCRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoConsultationCallFromBCActivityTest {

    private static Activity open(String activeAdvisors) {
        // The extras of a brand's call link (VideoConsultationRedirectActivity.CALL_FROM_BC_BRAND).
        Intent call = new Intent(RuntimeEnvironment.getApplication(), VideoConsultationCallFromBCActivity.class)
                .putExtra("BrandId", "7").putExtra("BrandName", "Lux").putExtra("BrandActiveBA", activeAdvisors)
                .putExtra("FeePerMin", "0");
        return Robolectric.buildActivity(VideoConsultationCallFromBCActivity.class, call).setup().get();
    }

    @Test
    public void callingABrandAsksASignedOutUserToSignIn() {
        Activity activity = open("3");
        assertEquals("Lux", ((TextView) activity.findViewById(R.id.callFromBcName)).getText().toString());
        assertEquals(activity.getString(R.string.calling_a_ba), ((TextView) activity.findViewById(R.id.callFromBcStatus)).getText().toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BCRegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSignedInUsersCallEntersTheMeetingWithTheServersCallId() throws Exception {
        try (ConsultationServers servers = new ConsultationServers()) {
            ConsultationServers.signIn("token-bob", 5, "Bob");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

            Activity activity = open("1");
            Intent meeting = null;
            for (int i = 0; i < 250 && meeting == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                meeting = shadowOf(activity).getNextStartedActivity();
            }

            assertEquals(VideoConsultationActivity.class.getName(), meeting.getComponent().getClassName());
            assertEquals(servers.consultation.getCallIds().get(0), ((MeetingInfo) meeting.getParcelableExtra("MEETING_INFO")).getCallId());
        } finally {
            VideoConsultationUtility.getManager().leaveMeeting();
        }
    }

    @Test
    public void aBrandWithoutActiveAdvisorsShowsOffline() {
        Activity activity = open("0");
        assertEquals(activity.getString(R.string.offline), ((TextView) activity.findViewById(R.id.callFromBcStatus)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
