package com.torletro.beautycircle.service.notification;

import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.idleUntil;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.launch;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.startedBy;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.LiveAudienceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class OnGoingLiveNotificationServiceTest {

    /**
     * After the app's start (its init names the live service and the live tab), the check that the
     * brand wall starts announces a show on air by a banner, with its host's name, over the screen
     * in front; the banner's button opens the show's room.
     */
    @Test
    public void ongoingLiveShowsItsBannerOnTheCurrentScreen() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.live.addLive(42L, "Mia", "Spring looks");
            LauncherActivity launcher = launch();

            new OnGoingLiveNotificationService().onHandleWork(OnGoingLiveNotificationService.createRetryIntent(launcher, 0));

            View root = launcher.getWindow().getDecorView();
            idleUntil(() -> texts(root).contains("Mia"));
            assertTrue(texts(root).contains("Mia"));
            Intent room = startedBy(launcher, () -> launcher.findViewById(R.id.bc_notification_banner_button).performClick());
            assertEquals(LiveAudienceActivity.class.getName(), room.getComponent().getClassName());
        }
    }
}
