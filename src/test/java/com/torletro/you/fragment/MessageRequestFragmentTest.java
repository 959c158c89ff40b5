package com.torletro.you.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.torletro.you.R;
import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MessageRequestFragmentTest {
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

    private static <T> T await(AtomicReference<T> value) throws InterruptedException {
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return value.get();
    }

    /** Another user (token-2) starts a chat with token-1's user: a message request for them. */
    private Group pendingRequest() throws Exception {
        UserSession.getInstance().setUserId("token-1");
        AtomicReference<UserInfo> me = new AtomicReference<>();
        FriendRequests.getUserInfo(manager, me::set, null).execute();
        long myId = await(me).userId;
        UserSession.getInstance().setUserId("token-2");
        AtomicReference<Group> made = new AtomicReference<>();
        FriendRequests.createGroup(manager, Collections.singletonList(myId), null, "Dual", made::set, null).execute();
        await(made);
        UserSession.getInstance().setUserId("token-1");
        AtomicReference<List<Group>> mine = new AtomicReference<>();
        FriendRequests.getGroupInfo(manager, made.get().groupId, mine::set, null).execute();
        return await(mine).get(0);
    }

    private MessageRequestFragment show(Group group, AtomicReference<String> answer) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MessageRequestFragment fragment = new MessageRequestFragment();
        fragment.setGroup(group);
        fragment.setListener(new MessageRequestFragment.MessageRequestListener() {
            @Override
            public void onAccept() {
                answer.set("accepted");
            }

            @Override
            public void onDecline() {
                answer.set("declined");
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void acceptButtonApprovesTheRequest() throws Exception {
        Group group = pendingRequest();
        assertEquals("PENDING", group.status);
        AtomicReference<String> answer = new AtomicReference<>();
        show(group, answer).getView().findViewById(R.id.acceptButton).performClick();
        assertEquals("accepted", await(answer));
    }

    @Test
    public void declineThenBlockInTheDialogDeclinesAndBlocksTheSender() throws Exception {
        Group group = pendingRequest();
        AtomicReference<String> answer = new AtomicReference<>();
        show(group, answer).getView().findViewById(R.id.declineButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.u_block_button).performClick();
        assertEquals("declined", await(answer));

        AtomicReference<List<Friend>> blocked = new AtomicReference<>();
        FriendRequests.listBlockedUsers(manager, Runnable::run, 1, blocked::set, null).execute();
        assertEquals(1, await(blocked).size());
    }
}
