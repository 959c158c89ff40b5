package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;

// Its own sandbox: the splash sets the app up (makeup database, settings) in static state that the
// tests of the shared sandbox would otherwise find already done.
@Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation")
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationActivityTest {

    @After
    public void leaveTheMeeting() {
        VideoConsultationUtility.getManager().leaveMeeting();
    }

    @Test
    public void aMeetingOpensTheConsultationCameraWithItsPanels() throws Exception {
        // The app is set up by the splash first.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // As a call starts it: VideoConsultationUtility.enterMeeting.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingInfo info = new MeetingInfo.Builder().setCallType(0).setAccountId(7).setDisplayName("Amy").setCallId("call-5").build();
        VideoConsultationUtility.enterMeeting(caller, info, false);
        Intent intent = shadowOf(caller).getNextStartedActivity();

        VideoConsultationActivity activity = Robolectric.buildActivity(VideoConsultationActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraGLSurfaceView).getVisibility());
        RecyclerView categories = activity.findViewById(R.id.categoryRecyclerView);
        assertTrue(categories.getChildCount() > 0);
        RecyclerView looks = activity.findViewById(R.id.cameraPanelContainer).findViewById(R.id.cameraLookRecyclerView);
        assertTrue(looks.getChildCount() > 0);
    }
}
