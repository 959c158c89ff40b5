package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

@RunWith(RobolectricTestRunner.class)
public class BCNotificationActivityTest {

    /** The notifications link opens the notification screen, which hands over to the launcher's notifications tab and closes. */
    @Test
    public void notificationsLinkOpensTheNotificationsTab() throws Exception {
        // setPackage keeps resolution inside this app, so the link reaches the app's own handler.
        Intent intent = LiveAudienceShowTest.next(LiveAudienceShowTest.follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://notifications"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())));
        BCNotificationActivity trampoline = Robolectric.buildActivity(BCNotificationActivity.class, intent).setup().get();

        Intent main = shadowOf(trampoline).getNextStartedActivity();
        // Compares with the launch intent's component rather than a fixed class, so the expected
        // target is whatever the package declares as its launcher.
        assertEquals(trampoline.getPackageManager().getLaunchIntentForPackage(trampoline.getPackageName()).getComponent(), main.getComponent());
        // The tab to open travels as a serializable extra under the key TabPage.
        assertEquals(MainActivity.TabPage.NOTIFICATIONS, main.getSerializableExtra("TabPage"));
        assertTrue(trampoline.isFinishing());
    }

    /** When another user follows the signed-in user, the launcher's notifications tab lists it. */
    @Test
    public void notificationsTabShowsANewFollower() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addListedUser(9L, "Mia", "User", "YMK");
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            // Mia follows Ann from her own device
            standIns.social.follow(9L, 7L);
            Activity launcher = LiveAudienceShowTest.launch();
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));

            launcher.findViewById(R.id.bottom_bar_tab_notifications).performClick();
            View root = launcher.getWindow().getDecorView();
            // The notification list fills in asynchronously, so the test idles until the text
            // appears before asserting.
            LiveAudienceShowTest.idleUntil(() -> PostListActivityTest.shows(root, "Mia started following you"));
            assertTrue(PostListActivityTest.shows(root, "Mia started following you"));
        }
    }
}
