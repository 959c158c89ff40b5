package com.torletro.you.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.server.ChatWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest {
    private final ChatWebServer server = new ChatWebServer();
    private final FriendsManager manager = new FriendsManager(1);

    @Before
    public void startServer() throws Exception {
        FriendsManager.setDomainUrl(server.start(0));
        UserSession.getInstance().setUserId("token-1");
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

    @Test
    public void createdGroupIsListedAndAnUnknownOneIsAnError() throws Exception {
        AtomicReference<Group> created = new AtomicReference<>();
        FriendRequests.createGroup(manager, Arrays.asList(5L, 6L), "Friday", "Group",
                created::set, error -> created.set(new Group())).execute();
        Group group = await(created);
        assertEquals("Friday", group.displayName);
        assertEquals(3, group.memberCount);

        AtomicReference<List<Group>> page = new AtomicReference<>();
        FriendRequests.listGroups(manager, AsyncTask.THREAD_POOL_EXECUTOR, 1, page::set, null).execute();
        assertEquals(group.groupId, await(page).get(0).groupId);

        AtomicReference<String> error = new AtomicReference<>();
        FriendRequests.getGroupInfo(manager, group.groupId + 1, result -> error.set("answered"), error::set).execute();
        assertEquals("no such group", await(error));
        assertTrue(await(page).size() == 1);
    }
}
