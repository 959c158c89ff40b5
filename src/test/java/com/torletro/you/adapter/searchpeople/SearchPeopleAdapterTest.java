package com.torletro.you.adapter.searchpeople;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.server.ChatWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchPeopleAdapterTest {
    private final ChatWebServer server = new ChatWebServer();
    private final FriendsManager manager = new FriendsManager(1);

    @Before
    public void startServer() throws Exception {
        FriendsManager.setDomainUrl(server.start(0));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FriendsManager.setDomainUrl(null);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private UserInfo signIn(String token) throws Exception {
        UserSession.getInstance().setUserId(token);
        AtomicReference<UserInfo> me = new AtomicReference<>();
        FriendRequests.getUserInfo(manager, me::set, null).execute();
        await(() -> me.get() != null);
        return me.get();
    }

    @Test
    public void queryFindsOtherUsersOnTheServerAndTheMatchingChats() throws Exception {
        long second = signIn("token-2").userId;
        long third = signIn("token-3").userId;
        UserSession.getInstance().setUserInfo(signIn("token-1"));
        Group team = new Group();
        team.groupId = 40;
        team.groupType = "Circle";
        team.displayName = "User group";
        team.memberCount = 3;
        Group other = new Group();
        other.groupId = 41;
        other.groupType = "Circle";
        other.displayName = "Family";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchPeopleAdapter adapter = new SearchPeopleAdapter(activity, 0, new SearchPeopleConfig.Builder().setClient(manager)
                .addGroups(SearchPeopleData.fromGroups(Arrays.asList(team, other))).build());

        adapter.setQuery("USER");
        // The group section (header, "User group") and the others (header, the two other users; not the user).
        await(() -> adapter.getCount() == 5);

        assertEquals(5, adapter.getCount());
        assertEquals("User group", adapter.getItemData(1).name);
        assertEquals(second, adapter.getItemData(3).id);
        assertEquals(third, adapter.getItemData(4).id);
    }
}
