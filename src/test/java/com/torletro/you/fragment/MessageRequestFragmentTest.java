package com.torletro.you.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.torletro.you.R;
import com.torletro.you.ChatServerTest;
import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MessageRequestFragmentTest extends ChatServerTest {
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
