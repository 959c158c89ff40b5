package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class BCNotificationActivityTest {

    /** Opened without a deep link, the notification screen hands over to the launcher's notifications tab and closes. */
    @Test
    public void withoutDeepLinkOpensTheNotificationsTab() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openNotifications(caller, null);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        BCNotificationActivity trampoline = Robolectric.buildActivity(BCNotificationActivity.class, intent).setup().get();

        Intent main = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(trampoline.getPackageManager().getLaunchIntentForPackage(trampoline.getPackageName()).getComponent(), main.getComponent());
        assertEquals(MainActivity.TabPage.NOTIFICATIONS, main.getSerializableExtra("TabPage"));
        assertTrue(trampoline.isFinishing());
    }

    /** When another user follows the signed-in user, the notifications tab lists it. */
    @Test
    public void notificationsTabShowsANewFollower() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            server.addListedUser(9L, "Mia", "User", "YMK");
            server.addUser("token-9", 9L);
            server.addUser("token-7", 7L);
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Mia follows user 7 from her own device
            NetworkUser.followUser("token-9", 7L).get();
            UserInfo user = new UserInfo();
            user.id = 7L;
            AccountManager.updateAccount("token-7", user, false);

            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.openNotifications(caller, null);
            BCNotificationActivity trampoline = Robolectric.buildActivity(BCNotificationActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
            Intent main = shadowOf(trampoline).getNextStartedActivity();
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class, main).setup().get();

            View root = launcher.getWindow().getDecorView();
            for (int i = 0; i < 250 && !PostListActivityTest.shows(root, "Mia started following you"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(PostListActivityTest.shows(root, "Mia started following you"));
        } finally {
            server.stop();
            AccountManager.signOut();
            NetworkService.initResponse = null;
        }
    }
}
