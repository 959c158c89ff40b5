package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.chat.ChatConnector;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PendingChatListActivityTest {

    @After
    public void closeDatabase() {
        DatabaseManager.release(RuntimeEnvironment.getApplication());
    }

    private static Group request(long groupId, String name) {
        Group group = new Group();
        group.groupId = groupId;
        group.groupType = "Circle";
        group.displayName = name;
        group.status = "PENDING";
        return group;
    }

    @Test
    public void tappingARequestOpensItsChat() {
        ArrayList<Group> requests = new ArrayList<>();
        requests.add(request(1, "Team"));
        requests.add(request(2, "Club"));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PendingChatListActivity.class)
                .putParcelableArrayListExtra("PendingGroupList", requests);
        ActivityController<PendingChatListActivity> screen = Robolectric.buildActivity(PendingChatListActivity.class, start).setup();
        Activity activity = screen.get();
        assertEquals("2 Message requests", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        ListView list = activity.findViewById(R.id.pendingGroupListView);
        list.performItemClick(null, 1, 1);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatDialogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Club", ((Group) opened.getParcelableExtra("Group")).displayName);
        screen.pause().stop().destroy();
    }

    @Test
    public void chatShowsItsMessagesAndTheyAreReadThen() {
        DatabaseManager.getMessageDao().insert(new MessageObj("m1", "2", "amy@chat", MessageObj.MessageType.Text, "Hi", new Date(1)));
        DatabaseManager.getMessageDao().insert(new MessageObj("m2", "2", "amy@chat", MessageObj.MessageType.Text, "Lunch?", new Date(2)));
        assertEquals(2, ChatConnector.getInstance().getUnreadCount("2"));

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChatDialogActivity.class).putExtra("Group", request(2, "Club"));
        Activity activity = Robolectric.buildActivity(ChatDialogActivity.class, start).setup().get();

        ListView messages = activity.findViewById(R.id.listView);
        assertEquals("Lunch?", ((MessageObj) messages.getAdapter().getItem(1)).getContent());
        assertEquals(0, ChatConnector.getInstance().getUnreadCount("2"));
    }
}
