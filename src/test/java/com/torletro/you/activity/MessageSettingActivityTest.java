package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class MessageSettingActivityTest {

    @After
    public void closeDatabase() {
        DatabaseManager.release(RuntimeEnvironment.getApplication());
    }

    /** A group chat's settings show its name and its members as the chat stored them, each with a remove button. */
    @Test
    public void settingsShowTheChatAndItsMembers() throws Exception {
        DatabaseManager.getProfileDao().update(new Friend(0, 11, "ann@chat", "Ann", null, false, false), Friend.EXTENDED_FIELDS);
        DatabaseManager.getTaskDao().addMember(5, 11);
        Group group = new Group();
        group.groupId = 5;
        group.groupType = "Circle";
        group.displayName = "Lipstick club";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MessageSettingActivity.class).putExtra("Group", group);
        Activity settings = Robolectric.buildActivity(MessageSettingActivity.class, start).setup().get();

        ListView members = settings.findViewById(R.id.memberListView);
        for (int i = 0; i < 100 && members.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Chat settings", ((TextView) settings.findViewById(R.id.title)).getText().toString());
        assertEquals("Lipstick club", ((TextView) settings.findViewById(R.id.TextViewGroupName)).getText().toString());
        View row = members.getAdapter().getView(1, null, members);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.displayName)).getText().toString());
        assertEquals("Remove", ((TextView) row.findViewById(R.id.blockBtn)).getText().toString());
    }
}
