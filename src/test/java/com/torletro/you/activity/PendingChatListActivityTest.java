package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.SignedInChatTest;
import com.torletro.you.database.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingChatListActivityTest extends SignedInChatTest {

    /**
     * With more than two message requests the Messages page offers them all: its button opens the
     * requests screen, where a request opens its chat.
     */
    @Test
    public void theMessagesPageOpensAllRequestsAndOneOpensItsChat() throws Exception {
        startChat("token-bea", me);
        startChat("token-cid", me);
        startChat("token-dan", me);
        ListView preview = openMessagesPage();
        TextView title = launcher.findViewById(R.id.messageRequestTitle);
        waitFor(() -> title.getText().toString().equals("Message requests (3)"));
        assertEquals(2, preview.getAdapter().getCount());
        assertTrue(launcher.findViewById(R.id.messageRequestMoreBtn).isShown());

        launcher.findViewById(R.id.messageRequestMoreBtn).performClick();
        Activity requests = startedBy(launcher);
        assertTrue(requests instanceof PendingChatListActivity);
        assertEquals("3 Message requests", ((TextView) requests.findViewById(R.id.title)).getText().toString());

        ListView list = requests.findViewById(R.id.pendingGroupListView);
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(requests).getNextStartedActivity();
        assertEquals(ChatDialogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(((Group) list.getAdapter().getItem(0)).jid, ((Group) opened.getParcelableExtra("Group")).jid);
    }
}
