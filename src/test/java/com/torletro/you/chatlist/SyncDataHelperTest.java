package com.torletro.you.chatlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.server.ChatWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SyncDataHelperTest {
    private final ChatWebServer server = new ChatWebServer();
    private final FriendsManager manager = new FriendsManager(1);

    @Before
    public void startServer() throws Exception {
        FriendsManager.setDomainUrl(server.start(0));
        UserSession.getInstance().setUserId("token-1");
        SyncDataHelper.resetSyncFlags();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FriendsManager.setDomainUrl(null);
        DatabaseManager.release(Globals.getAppContext());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean isBlocked(long userId) {
        try (Cursor c = DatabaseManager.getReadableDatabase2().rawQuery("SELECT IsBlocked FROM User WHERE UserId = ?",
                new String[]{String.valueOf(userId)})) {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    @Test
    public void syncStoresEachChatItsMembersAndTheBlockedUsers() throws Exception {
        AtomicReference<Group> group = new AtomicReference<>();
        FriendRequests.createGroup(manager, Arrays.asList(5L, 6L), null, "Group", group::set, null).execute();
        AtomicReference<String> blocked = new AtomicReference<>();
        FriendRequests.blockUser(manager, 9, blocked::set, null).execute();
        await(() -> group.get() != null && blocked.get() != null);
        DatabaseManager.getTaskDao().addMember(group.get().groupId, 77);

        new SyncDataHelper(manager).sync();

        long groupId = group.get().groupId;
        // The members are written one by one on a worker, so wait for the whole list, not a count.
        await(() -> SyncDataHelper.groupListSynced && SyncDataHelper.blockListSynced && isBlocked(9)
                && DatabaseManager.getTaskDao().getMemberIds(groupId).equals(Arrays.asList(5L, 6L, 100L))
                && DatabaseManager.getGroupDao().getGroup(String.valueOf(groupId)) != null);
    }
}
