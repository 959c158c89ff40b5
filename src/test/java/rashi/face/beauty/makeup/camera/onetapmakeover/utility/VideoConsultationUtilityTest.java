package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoConsultationUtilityTest {

    @Test
    public void enteringAMeetingOpensTheConsultationWithItsInfoUntilItIsLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(VideoConsultationUtility.isInMeeting());
        assertTrue(VideoConsultationUtility.shouldEnterMeeting());

        MeetingInfo info = new MeetingInfo.Builder()
                .setIsBusinessAccount(true)
                .setCallType(2)
                .setCallId("call-7")
                .setPreviewId("preview-3")
                .build();
        VideoConsultationUtility.enterMeeting(activity, info, true);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationActivity",
                started.getComponent().getClassName());
        MeetingInfo sent = started.getParcelableExtra("MEETING_INFO");
        assertEquals("call-7", sent.getCallId());
        assertEquals("preview-3", sent.previewId);
        assertTrue(started.getBooleanExtra("FROM_DEEPLINK", false));
        assertTrue(VideoConsultationUtility.isInMeeting());
        assertFalse("one meeting at a time", VideoConsultationUtility.shouldEnterMeeting());

        VideoConsultationUtility.getManager().leaveMeeting();
        assertFalse(VideoConsultationUtility.isInMeeting());
        assertFalse(VideoConsultationUtility.isAvailable());
    }

    @Test
    public void aCallsDurationShowsHoursOnlyFromOneHourOn() {
        assertEquals("00:00", VideoConsultationUtility.formatDuration(999));
        assertEquals("01:05", VideoConsultationUtility.formatDuration(65_000));
        assertEquals("1:02:05", VideoConsultationUtility.formatDuration(3_725_000));
    }
}
