package com.torletro.you.friends;

import static org.junit.Assert.assertEquals;

import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.server.ChatWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestHandlerTest {
    private final ChatWebServer server = new ChatWebServer();
    private final FriendsManager manager = new FriendsManager(1);

    @Before
    public void startServer() throws Exception {
        FriendsManager.setDomainUrl(server.start(0));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FriendsManager.setDomainUrl(null);
    }

    private static <T> T await(AtomicReference<T> value) throws InterruptedException {
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return value.get();
    }

    /** Another user (token-2) starts a chat with token-1's user: a message request for them. */
    private Group pendingRequest() throws Exception {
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

    private static FriendRequestHandler.FriendRequestListener onUpdated(AtomicReference<Object> updated) {
        return new FriendRequestHandler.FriendRequestListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onGroupsUpdated(List<Group> groups) {
                updated.set(groups);
            }

            @Override
            public void onGroupUpdated(Group group) {
                updated.set(group);
            }
        };
    }

    @Test
    public void declineAllAnswersEveryRequestOnce() throws Exception {
        List<Group> requests = Arrays.asList(pendingRequest(), pendingRequest());
        AtomicReference<Object> updated = new AtomicReference<>();
        FriendRequestHandler handler = new FriendRequestHandler(RuntimeEnvironment.getApplication(), manager, requests);
        handler.setListener(onUpdated(updated));
        handler.start();
        @SuppressWarnings("unchecked")
        List<Group> groups = (List<Group>) await(updated);
        assertEquals(2, groups.size());
        assertEquals("DECLINED", groups.get(0).status);
        assertEquals("DECLINED", groups.get(1).status);
    }
}
