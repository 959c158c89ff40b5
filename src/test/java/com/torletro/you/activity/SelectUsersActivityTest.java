package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.adapter.searchpeople.SearchPeopleAdapter;
import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SelectUsersActivityTest {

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

    @Test
    public void pickingAGroupChatReturnsItsMembers() throws Exception {
        DatabaseManager.getProfileDao().update(new Friend(0, 7, "7@chat.localhost", "Amy", "", false, false), Friend.EXTENDED_FIELDS);
        Group team = new Group();
        team.groupId = 2;
        team.groupType = "Circle";
        team.displayName = "Team";
        team.status = "APPROVED";
        DatabaseManager.getGroupDao().insertOrUpdate(team);
        DatabaseManager.getTaskDao().addMember(2, 7);
        DatabaseManager.getTaskDao().addMember(2, 8);

        Activity activity = Robolectric.buildActivity(SelectUsersActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ChatAddMemberListView);
        await(() -> list != null && list.getAdapter() != null);
        SearchPeopleAdapter adapter = (SearchPeopleAdapter) list.getAdapter();
        int teamRow = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemData(i) != null && "Team".equals(adapter.getItemData(i).name)) {
                teamRow = i;
            }
        }
        list.performItemClick(null, teamRow, teamRow);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.done).performClick();
        await(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList(7L, 8L), result.getSerializableExtra("CheckedList"));
    }
}
