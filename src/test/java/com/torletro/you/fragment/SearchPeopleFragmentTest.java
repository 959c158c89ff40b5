package com.torletro.you.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.UserSession;
import com.torletro.you.adapter.searchpeople.SearchPeopleAdapter;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.server.ChatWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SearchPeopleFragmentTest {

    @After
    public void closeDatabase() {
        DatabaseManager.release(RuntimeEnvironment.getApplication());
        SearchPeopleFragment.followingsLoaded = false;
    }

    private static void storeChat(long groupId, String type, String name, String jid, String status) {
        Group group = new Group();
        group.groupId = groupId;
        group.groupType = type;
        group.displayName = name;
        group.jid = jid;
        group.status = status;
        DatabaseManager.getGroupDao().insertOrUpdate(group);
    }

    @Test
    public void pickerListsTheRecentPeopleAndTheGroupChatsTheUserTook() throws Exception {
        DatabaseManager.getProfileDao().update(new Friend(0, 7, "7@chat.localhost", "Amy", "", false, false), Friend.EXTENDED_FIELDS);
        storeChat(1, "Dual", "", "7@chat.localhost", "APPROVED");
        storeChat(2, "Circle", "Team", "team@chat.localhost", "APPROVED");
        storeChat(3, "Circle", "Strangers", "strangers@chat.localhost", "PENDING");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SearchPeopleFragment fragment = new SearchPeopleFragment();
        AtomicBoolean ready = new AtomicBoolean();
        fragment.setReadyListener(() -> ready.set(true));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        for (int i = 0; i < 500 && !ready.get(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        SearchPeopleAdapter adapter = (SearchPeopleAdapter) ((ListView) fragment.getView().findViewById(R.id.ChatAddMemberListView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            SearchPeopleData data = adapter.getItemData(i);
            if (data != null) {
                names.add(data.name);
            }
        }
        // Recent chats' people (Amy), group chats taken (Team), contacts (Amy).
        assertEquals(Arrays.asList("Amy", "Team", "Amy"), names);
    }

    /** The people the user follows, paged from the chat server, are offered too. */
    @Test
    public void pickerListsThePeopleTheUserFollows() throws Exception {
        ChatWebServer web = new ChatWebServer();
        FriendsManager.setDomainUrl(web.start(0));
        UserSession.getInstance().setUserId("token-1");
        web.addFollowing("token-1", 201);
        web.addFollowing("token-1", 202);
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            SearchPeopleFragment fragment = new SearchPeopleFragment();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            SearchPeopleAdapter adapter = null;
            for (int i = 0; i < 500 && !SearchPeopleFragment.followingsLoaded; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            adapter = (SearchPeopleAdapter) ((ListView) fragment.getView().findViewById(R.id.ChatAddMemberListView)).getAdapter();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                SearchPeopleData data = adapter.getItemData(i);
                if (data != null) {
                    names.add(data.name);
                }
            }
            assertEquals(Arrays.asList("User 201", "User 202"), names);
        } finally {
            web.stop();
            FriendsManager.setDomainUrl(null);
        }
    }
}
