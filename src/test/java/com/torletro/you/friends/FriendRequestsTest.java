package com.torletro.you.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.torletro.you.UserSession;
import com.torletro.you.ChatServerTest;
import com.torletro.you.database.Group;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest extends ChatServerTest {
    @Before
    public void signIn() {
        UserSession.getInstance().setUserId("token-1");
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
