package com.torletro.you;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.torletro.beautycircle.utility.AccountManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

/**
 * Chat as a signed-in user has it: the stand-ins at the app's settings, the launcher started and a
 * new user (Ann) signed up through the app. Other users act from their own devices: over the chat
 * web stand-in's API (starting chats) and the XMPP stand-in (their phones).
 */
public abstract class SignedInChatTest {
    protected StandIns standIns;
    protected LauncherActivity launcher;
    protected ActivityController<LauncherActivity> screen;
    /** Ann's id on the chat server. */
    protected long me;

    @Before
    public void signIn() throws Exception {
        // A task of the last test that outlived its end may have opened that test's database again.
        DatabaseManager.release(RuntimeEnvironment.getApplication());
        standIns = new StandIns();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        screen = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        launcher = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSignIn.signUp(launcher, "ann@example.com", "secret1"));
        me = id(AccountManager.getAccountToken());
    }

    @After
    public void stop() throws Exception {
        // The screen ends with the test, so its Messages page leaves the module's listeners (else each
        // later sign-in and sign-out reloads it from the database while the next test's runs).
        try {
            screen.pause().stop().destroy();
        } finally {
            // a failed start still frees the stand-ins' ports for the next test
            standIns.close();
            DatabaseManager.release(RuntimeEnvironment.getApplication());
        }
    }

    private static JSONObject post(String path, String form) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.u_server_domain_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The chat server's id of the user of the token. */
    protected static long id(String token) throws Exception {
        return post("/user/userInfo", "token=" + token).getJSONObject("result").getLong("userId");
    }

    /** The user of the token blocks the user, from another device. */
    protected static void block(String token, long userId) throws Exception {
        post("/user/blockUser", "token=" + token + "&userId=" + userId);
    }

    /** The user of the token starts a chat with the users (one: a one-to-one chat); its id. */
    protected static long startChat(String token, long... userIds) throws Exception {
        StringBuilder form = new StringBuilder("token=" + token + "&groupType=" + (userIds.length == 1 ? "Dual" : "Circle"));
        for (long userId : userIds) {
            form.append("&userId=").append(userId);
        }
        return post("/group/createGroup", form.toString()).getJSONObject("result").getLong("groupId");
    }

    /** The phone of the user of the token, signed in to the XMPP stand-in; what reaches it goes to the inbox. */
    protected static XMPPTCPConnection phone(String token, BlockingQueue<Message> inbox) throws Exception {
        XMPPTCPConnection phone = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("chat.localhost").setHostAddress(InetAddress.getLoopbackAddress()).setPort(5222)
                .setUsernameAndPassword(String.valueOf(id(token)), token)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        phone.addSyncStanzaListener(stanza -> inbox.add((Message) stanza),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        phone.connect().login();
        return phone;
    }

    /** The Alerts tab's Messages page; its list of message requests. */
    protected ListView openMessagesPage() {
        launcher.findViewById(R.id.bottom_bar_tab_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.bc_notification_tab_messages).performClick();
        return launcher.findViewById(R.id.pendingGroupListView);
    }

    /** The screen the activity started last, as the app started it. */
    protected static Activity startedBy(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Follows a link to a chat as the device does (the screen the intent resolves to), agreeing to
     * the privacy terms that the link screen asks a signed-in user for first: the chat it opens over
     * the main screen's Messages page.
     */
    protected static Activity followLink(Intent intent) throws Exception {
        String screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity link = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
        shadowOf(link).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn).performClick();
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            for (Intent next; (next = shadowOf(link).getNextStartedActivity()) != null; ) {
                started.add(next);
            }
            return started.size() == 2;
        });
        // Last started first: the chat, then the main screen's Messages page under it.
        assertEquals("MESSAGES", String.valueOf(started.get(1).getSerializableExtra("NotificationTab")));
        return Robolectric.buildActivity(Class.forName(started.get(0).getComponent().getClassName()).asSubclass(Activity.class),
                started.get(0)).setup().get();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }
}
