package com.torletro.you.chatlist;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.UserSession;
import com.torletro.you.database.Group;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    @After
    public void closeDatabase() {
        DatabaseManager.release(RuntimeEnvironment.getApplication());
    }

    private static void storeChat(long groupId, String name, String status) {
        Group group = new Group();
        group.groupId = groupId;
        group.groupType = "Circle";
        group.displayName = name;
        group.status = status;
        group.lastMessage = "{\"content\":\"Hello\",\"time\":\"1700000000000\"}";
        DatabaseManager.getGroupDao().insertOrUpdate(group);
    }

    @Test
    public void signedInUserSeesTheirChatsAndMessageRequests() throws Exception {
        UserSession.getInstance().setUserId("token-1");
        storeChat(1, "Team", "APPROVED");
        storeChat(2, "Club", "PENDING");
        storeChat(3, "Strangers", "DECLINED");

        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = screen.get();
        ChatListFragment fragment = new ChatListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView chats = fragment.getView().findViewById(R.id.listView);
        ListView requests = fragment.getView().findViewById(R.id.pendingGroupListView);
        for (int i = 0; i < 500 && (chats.getAdapter().getCount() == 0 || requests.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(1, chats.getAdapter().getCount());
        assertEquals("Team", ((Group) chats.getAdapter().getItem(0)).displayName);
        assertEquals("Club", ((Group) requests.getAdapter().getItem(0)).displayName);
        assertEquals("Message requests (1)", ((TextView) fragment.getView().findViewById(R.id.messageRequestTitle)).getText().toString());
        screen.pause().stop().destroy();
    }
}
