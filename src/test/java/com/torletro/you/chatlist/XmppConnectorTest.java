package com.torletro.you.chatlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torletro.you.UserSession;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.friends.FriendsManager;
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

@RunWith(RobolectricTestRunner.class)
public class XmppConnectorTest {
    private final ChatWebServer web = new ChatWebServer();
    private final ChatXmppServer xmpp = new ChatXmppServer(web, "chat.localhost");

    @Before
    public void startServers() throws Exception {
        FriendsManager.setDomainUrl(web.start(0));
        Globals.getAppContext().getSharedPreferences("u_chat", Context.MODE_PRIVATE).edit()
                .putString("xmppServers", xmpp.start(0)).commit();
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

    /** Without a jid the user's info is fetched first; a "0" version lets the heartbeat turn chat on. */
    @Test
    public void fetchesTheUserThenAsksTheHeartbeatAndSignsIn() throws Exception {
        UserSession.getInstance().setUserId("token-1");
        UserSession.getInstance().setVersion("0");
        LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        ChatManager.getInstance().selectServer(0);
        ChatManager.getInstance().setConnectionStatusListener(messages::add);

        new XmppConnector().connect(new FriendsManager(1));
        String message = null;
        for (int i = 0; i < 2000 && message == null; i++) {
            ShadowLooper.idleMainLooper();
            message = messages.poll(10, TimeUnit.MILLISECONDS);
        }

        assertEquals("Connected to " + ChatManager.getInstance().getServerList().get(0), message);
        assertEquals("100@chat.localhost", UserSession.getInstance().getJid());
        assertTrue(ChatManager.getInstance().isXmppEnabled());
    }
}
