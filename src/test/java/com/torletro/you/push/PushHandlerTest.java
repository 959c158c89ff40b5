package com.torletro.you.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.SignedInChatTest;
import com.torletro.you.database.MessageObj;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest extends SignedInChatTest {

    /**
     * A push as the push client hands what reaches the device to the app's receiver (no push
     * server is served); the notification the app shows for it.
     */
    private static Notification push(JSONObject extra) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast to this app's receivers. The message extra carries only
        // Msg, while the extra extra carries the whole JSON, so the receiver also sees type and
        // messageId.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", extra.getString("Msg"))
                .putExtra("cn.jpush.android.EXTRA", extra.toString()));
        // The receiver runs on the main looper, so idling it delivers the broadcast and anything
        // the receiver posts before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = null;
        // If several notifications match the title, the last one wins. If none matches, shown
        // stays null and the text check below fails the test.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // contentEquals compares characters, so a styled CharSequence title still matches the
            // plain String.
            if (extra.getString("Title").contentEquals(shadowOf(notification).getContentTitle())) {
                shown = notification;
            }
        }
        assertEquals(extra.getString("Msg"), shadowOf(shown).getContentText().toString());
        return shown;
    }

    /** An official chat push: its notification opens the Messages page and the official chat with the broadcast it names. */
    @Test
    public void anOfficialPushShowsANotificationThatOpensTheBroadcastsChat() throws Exception {
        standIns.chatWeb.addBroadcast("New looks today");
        Notification shown = push(new JSONObject().put("type", "OBMessage").put("messageId", "broadcast-0")
                .put("Title", "Beauty news").put("Msg", "New looks today"));

        // getSavedIntent unwraps the notification's PendingIntent, so the screen opened is the one
        // a tap would start.
        Activity dialog = followLink(shadowOf(shown.contentIntent).getSavedIntent());
        ListView bubbles = dialog.findViewById(R.id.listView);
        // The chat loads asynchronously; waiting for exactly one bubble also proves no extra
        // message appears.
        waitFor(() -> bubbles.getAdapter().getCount() == 1);
        assertEquals("New looks today", ((MessageObj) bubbles.getAdapter().getItem(0)).getContent());
        assertEquals("Official", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // An official chat is read-only, so its message input stays hidden.
        assertFalse(dialog.findViewById(R.id.messageInputContainer).isShown());
    }

    /** Another user's message comes in over the chat server, and its push: the notification opens that chat. */
    @Test
    public void aMessagesPushOpensItsChat() throws Exception {
        // The id is needed because the expected title is built from it, for example "User 42" for
        // id 42.
        long bea = id("token-bea");
        // One chat is started and listed first, so the Messages page shows exactly one
        // conversation before the message arrives.
        startChat("token-bea", me);
        ListView requests = openMessagesPage();
        waitFor(() -> requests.getAdapter().getCount() == 1);
        XMPPTCPConnection phone = phone("token-bea", new LinkedBlockingQueue<>());
        Message hello = new Message(JidCreate.from(me + "@chat.localhost"), Message.Type.chat);
        // The stanza id is the key that getMessage looks up below and that the push names as
        // messageId.
        hello.setStanzaId("hello-1");
        hello.setBody("Hi Ann");
        phone.sendStanza(hello);
        // The push is sent only once the message is in the app's database, so the chat it opens
        // has the message to show.
        waitFor(() -> DatabaseManager.getMessageDao().getMessage("hello-1") != null);
        phone.disconnect();

        Notification shown = push(new JSONObject().put("type", "user").put("messageId", "hello-1")
                .put("Title", "User " + bea).put("Msg", "Hi Ann"));
        Activity dialog = followLink(shadowOf(shown.contentIntent).getSavedIntent());
        ListView bubbles = dialog.findViewById(R.id.listView);
        waitFor(() -> bubbles.getAdapter().getCount() == 1);
        assertEquals("Hi Ann", ((MessageObj) bubbles.getAdapter().getItem(0)).getContent());
        assertEquals("User " + bea, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    }
}
