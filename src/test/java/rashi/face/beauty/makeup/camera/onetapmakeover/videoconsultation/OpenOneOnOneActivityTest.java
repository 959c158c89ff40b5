package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

@RunWith(RobolectricTestRunner.class)
public class OpenOneOnOneActivityTest {

    @After
    public void leaveTheMeeting() {
        VideoConsultationUtility.getManager().leaveMeeting();
    }

    @Test
    public void theOneOnOneCallOpensTheConsultationAndLeavesNoScreenBehind() {
        MeetingInfo info = new MeetingInfo.Builder().setCallType(0).setAccountId(7).setDisplayName("Amy").setCallId("call-9").build();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenOneOnOneActivity.class)
                .putExtra("MEETING_INFO", info);
        ActivityController<OpenOneOnOneActivity> controller = Robolectric.buildActivity(OpenOneOnOneActivity.class, intent).setup();
        Activity activity = controller.get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationActivity",
                started.getComponent().getClassName());
        assertEquals("call-9", ((MeetingInfo) started.getParcelableExtra("MEETING_INFO")).getCallId());

        // The consultation screen covers it: on its pause it finishes.
        controller.pause();
        assertTrue(activity.isFinishing());
    }
}
