package com.torletro.you.chatlist;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.SignedInChatTest;
import com.torletro.you.database.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest extends SignedInChatTest {

    /** Chats two other users started show as message requests on the Alerts tab's Messages page, newest first. */
    @Test
    public void chatsOthersStartedShowOnTheMessagesPage() throws Exception {
        long bea = id("token-bea");
        long cid = id("token-cid");
        startChat("token-bea", me);
        startChat("token-cid", me);

        ListView requests = openMessagesPage();
        waitFor(() -> requests.getAdapter().getCount() == 2);

        assertEquals("Message requests (2)", ((TextView) launcher.findViewById(R.id.messageRequestTitle)).getText().toString());
        assertEquals(cid + "@chat.localhost", ((Group) requests.getAdapter().getItem(0)).jid);
        assertEquals(bea + "@chat.localhost", ((Group) requests.getAdapter().getItem(1)).jid);
        waitFor(() -> ("User " + bea).equals(((Group) requests.getAdapter().getItem(1)).displayName));
    }
}
