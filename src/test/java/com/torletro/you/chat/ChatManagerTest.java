package com.torletro.you.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torletro.you.UserSession;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.server.ChatWebServer;
import com.torletro.you.server.ChatXmppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    private final ChatWebServer web = new ChatWebServer();
    private final ChatXmppServer xmpp = new ChatXmppServer(web, "chat.localhost");

    @Before
    public void startServers() throws Exception {
        FriendsManager.setDomainUrl(web.start(0));
        Globals.getAppContext().getSharedPreferences("u_chat", Context.MODE_PRIVATE).edit()
                .putString("xmppServers", "127.0.0.1:1," + xmpp.start(0)).commit();
    }

    @After
    public void stopServers() throws Exception {
        LinkedBlockingQueue<String> signedOut = new LinkedBlockingQueue<>();
        ChatManager.getInstance().setConnectionStatusListener(signedOut::add);
        ChatManager.getInstance().selectServer(-1);
        ChatManager.getInstance().reconnect();
        signedOut.poll(20, TimeUnit.SECONDS);
        ChatManager.getInstance().clearConnectionStatusListener();
        xmpp.stop();
        web.stop();
        FriendsManager.setDomainUrl(null);
    }

    @Test
    public void signsInWithTheTokenOnTheSelectedServerOnly() throws Exception {
        UserSession.getInstance().setUserId("token-1");
        AtomicReference<UserInfo> me = new AtomicReference<>();
        FriendRequests.getUserInfo(new FriendsManager(1), me::set, null).execute();
        for (int i = 0; i < 500 && me.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        ChatManager chat = ChatManager.getInstance();
        chat.setConnectionStatusListener(messages::add);

        chat.selectServer(1);
        chat.connect(me.get().jid, "token-2", false, null);
        assertTrue(messages.poll(20, TimeUnit.SECONDS).startsWith("Cannot sign in"));
        assertFalse(chat.isConnected());

        chat.connect(me.get().jid, "token-1", false, null);
        assertEquals("Connected to " + chat.getServerList().get(1), messages.poll(20, TimeUnit.SECONDS));
        assertTrue(chat.isConnected());

        chat.selectServer(-1);
        chat.reconnect();
        assertEquals("Disconnected", messages.poll(20, TimeUnit.SECONDS));
        assertFalse(chat.isConnected());
    }
}
