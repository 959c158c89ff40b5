package com.torletro.you.friends;

import static org.junit.Assert.assertEquals;

import com.torletro.you.ChatServerTest;
import com.torletro.you.database.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestHandlerTest extends ChatServerTest {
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
