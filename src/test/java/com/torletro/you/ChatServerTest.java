package com.torletro.you;

import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.server.ChatWebServer;
import com.torletro.you.UserSession;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Chat tests against the chat web server stand-in, which FriendsManager reaches on 127.0.0.1. */
public abstract class ChatServerTest {
    protected final ChatWebServer server = new ChatWebServer();
    protected final FriendsManager manager = new FriendsManager(1);

    @Before
    public void startServer() throws Exception {
        FriendsManager.setDomainUrl(server.start(0));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FriendsManager.setDomainUrl(null);
    }

    protected static <T> T await(AtomicReference<T> value) throws InterruptedException {
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return value.get();
    }

    /** Another user (token-2) starts a chat with token-1's user: a message request for them. */
    protected Group pendingRequest() throws Exception {
        UserSession.getInstance().setUserId("token-1");
        AtomicReference<UserInfo> me = new AtomicReference<>();
        FriendRequests.getUserInfo(manager, me::set, null).execute();
        long myId = await(me).userId;
        UserSession.getInstance().setUserId("token-2");
        AtomicReference<Group> made = new AtomicReference<>();
        FriendRequests.createGroup(manager, Collections.singletonList(myId), null, "Dual", made::set, null).execute();
        await(made);
        UserSession.getInstance().setUserId("token-1");
        AtomicReference<List<Group>> mine = new AtomicReference<>();
        FriendRequests.getGroupInfo(manager, made.get().groupId, mine::set, null).execute();
        return await(mine).get(0);
    }
}
