package com.torletro.you.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torletro.you.ChatListHandler;
import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChatListAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void closeDatabase() {
        DatabaseManager.release(RuntimeEnvironment.getApplication());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** A one-to-one chat with user 7 (Amy), stored with the given status. */
    private static Group storeChat(long groupId, String status) {
        DatabaseManager.getProfileDao().update(new Friend(0, 7, "amy@chat", "Amy", "", false, false), Friend.EXTENDED_FIELDS);
        DatabaseManager.getTaskDao().addMember(groupId, 7);
        Group group = new Group();
        group.groupId = groupId;
        group.groupType = "Dual";
        group.status = status;
        group.lastMessage = "{\"content\":\" See you \",\"time\":\"1700000000000\"}";
        DatabaseManager.getGroupDao().insertOrUpdate(group);
        return group;
    }

    @Test
    public void changedApprovedChatComesToTheTopOfTheListWithItsNameAndLastMessage() throws Exception {
        ChatListAdapter adapter = new ChatListAdapter(activity, R.layout.u_view_item_chat_list, new ArrayList<>());
        Group chat = storeChat(5, "APPROVED");
        storeChat(6, "PENDING");

        ChatListHandler.updateGroupInfo(DatabaseManager.getGroupDao().getGroup("6"), true);
        ChatListHandler.updateGroupInfo(chat, true);
        await(() -> adapter.getCount() == 1);

        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals("Amy", ((TextView) row.findViewById(R.id.bc_notification_main_desc)).getText().toString());
        assertEquals("See you", ((TextView) row.findViewById(R.id.bc_notification_last_message_desc)).getText().toString());
        adapter.unregisterListener();
    }

    @Test
    public void pendingListDropsARequestOnceItIsApproved() throws Exception {
        Group request = storeChat(8, "PENDING");
        ArrayList<Group> list = new ArrayList<>();
        list.add(request);
        PendingChatListAdapter adapter = new PendingChatListAdapter(activity, R.layout.u_view_item_pending_chat_list, list, false);

        request.status = "APPROVED";
        ChatListHandler.updateGroupInfo(request, true);
        await(() -> adapter.getTotalCount() == 0);

        assertEquals(0, adapter.getTotalCount());
        adapter.unregisterListener();
    }
}
