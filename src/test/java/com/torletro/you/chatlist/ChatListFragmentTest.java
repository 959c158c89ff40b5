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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest extends SignedInChatTest {

    private static Set<String> names(ListView requests) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < requests.getAdapter().getCount(); i++) {
            names.add(((Group) requests.getAdapter().getItem(i)).displayName);
        }
        return names;
    }

    /** Chats two other users started show as message requests on the Alerts tab's Messages page. */
    @Test
    public void chatsOthersStartedShowOnTheMessagesPage() throws Exception {
        long bea = id("token-bea");
        long cid = id("token-cid");
        startChat("token-bea", me);
        startChat("token-cid", me);

        ListView requests = openMessagesPage();
        waitFor(() -> requests.getAdapter().getCount() == 2);

        assertEquals("Message requests (2)", ((TextView) launcher.findViewById(R.id.messageRequestTitle)).getText().toString());
        // Listed as their details arrive, each named after the user who started it.
        waitFor(() -> names(requests).equals(new HashSet<>(Arrays.asList("User " + bea, "User " + cid))));
    }
}
