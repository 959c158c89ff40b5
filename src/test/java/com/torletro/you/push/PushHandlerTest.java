package com.torletro.you.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {
    @Test
    public void aChatMessagePushIsShownAndOtherPushesAreNotTheChats() {
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager)
                Globals.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE));

        assertFalse(PushHandler.handleMessage(new Intent().putExtra("type", "user").putExtra("Msg", "hi")));
        assertEquals(0, notifications.size());

        assertTrue(PushHandler.handleMessage(new Intent().putExtra("type", "user")
                .putExtra("messageId", "m1").putExtra("Title", "Ann").putExtra("Msg", "hi")));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Ann", Shadows.shadowOf(shown).getContentTitle().toString());
        assertEquals("hi", Shadows.shadowOf(shown).getContentText().toString());
    }
}
