package com.torletro.you.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torletro.you.ChatServerTest;
import com.torletro.you.DatabaseManager;
import com.torletro.you.UModuleEventManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.server.ChatXmppServer;
import com.torletro.you.utility.JsonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WaitAckThreadTest extends ChatServerTest {
    private final ChatXmppServer xmpp = new ChatXmppServer(server, "chat.localhost");

    @After
    public void signOut() throws Exception {
        LinkedBlockingQueue<String> signedOut = new LinkedBlockingQueue<>();
        ChatManager.getInstance().setConnectionStatusListener(signedOut::add);
        ChatManager.getInstance().selectServer(-1);
        ChatManager.getInstance().reconnect();
        signedOut.poll(20, TimeUnit.SECONDS);
        ChatManager.getInstance().clearConnectionStatusListener();
        xmpp.stop();
        DatabaseManager.release(Globals.getAppContext());
    }

    @Test
    public void aShareEndsInSuccessOnceTheServerAcksEveryMessage() throws Exception {
        Globals.getAppContext().getSharedPreferences("u_chat", Context.MODE_PRIVATE).edit()
                .putString("xmppServers", xmpp.start(0)).commit();
        UserSession.getInstance().setUserId("token-1");
        AtomicReference<UserInfo> me = new AtomicReference<>();
        FriendRequests.getUserInfo(manager, me::set, null).execute();
        LinkedBlockingQueue<String> status = new LinkedBlockingQueue<>();
        ChatManager chat = ChatManager.getInstance();
        chat.setConnectionStatusListener(status::add);
        chat.selectServer(0);
        chat.connect(await(me).jid, "token-1", false, null);
        assertTrue(status.poll(20, TimeUnit.SECONDS).startsWith("Connected"));

        Group group = new Group();
        group.groupId = 7;
        group.displayName = "Ann";
        group.jid = "user7@chat.localhost";
        DatabaseManager.getGroupDao().insertOrUpdate(group);
        MessageObj sent = new MessageObj("m-1", "7", me.get().jid, MessageObj.MessageType.Text, "hello", new Date(1000));
        DatabaseManager.getMessageDao().insert(sent);
        LinkedBlockingQueue<UModuleEventManager.Event2> events = new LinkedBlockingQueue<>();
        UModuleEventManager.EventListener listener = events::add;
        UModuleEventManager.getInstance().addListener(listener);

        WaitAckThread wait = new WaitAckThread(Collections.singletonList(group), Collections.singletonList("m-1"));
        wait.setShowResultToast(true);
        wait.setSharePhoto(true);
        wait.start();
        while (wait.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        chat.sendMessage(group.jid, sent, true);
        wait.join(20000);

        UModuleEventManager.Event2 shared = events.poll(20, TimeUnit.SECONDS);
        UModuleEventManager.getInstance().removeListener(listener);
        assertEquals(UModuleEventManager.EventType.SHARE, shared.type);
        assertEquals("photo", shared.params.getString("shareType"));
        assertEquals("7", shared.params.getString("groupId"));
        assertTrue(shared.params.getString("text").contains("Ann"));
        assertEquals("hello", JsonUtils.getValue(DatabaseManager.getGroupDao().getGroup("7").lastMessage, "content"));
    }
}
