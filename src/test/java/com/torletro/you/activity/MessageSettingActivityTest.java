package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.you.R;
import com.torletro.you.SignedInChatTest;
import com.torletro.you.adapter.searchpeople.SearchPeopleAdapter;
import com.torletro.you.friends.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MessageSettingActivityTest extends SignedInChatTest {

    /**
     * A group chat another user started, opened from the Messages page: its settings list its
     * members; their add-people row opens the people page, and the followed user picked there joins.
     */
    @Test
    public void aGroupChatsSettingsAddTheFollowedUserPicked() throws Exception {
        long cid = id("token-cid");
        long dan = id("token-dan");
        standIns.chatWeb.addFollowing(AccountManager.getAccountToken(), dan);
        startChat("token-bea", me, cid);
        ListView requests = openMessagesPage();
        waitFor(() -> requests.getAdapter().getCount() == 1);
        requests.performItemClick(requests.getChildAt(0), 0, 0);
        Activity dialog = startedBy(launcher);
        waitFor(() -> dialog.findViewById(R.id.setting).isShown());

        dialog.findViewById(R.id.setting).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(dialog).getNextStartedActivityForResult();
        Activity settings = Robolectric.buildActivity(MessageSettingActivity.class, opened.intent).setup().get();
        assertEquals("Chat settings", ((TextView) settings.findViewById(R.id.title)).getText().toString());
        ListView members = settings.findViewById(R.id.memberListView);
        waitFor(() -> members.getAdapter().getCount() == 4);

        members.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult add = shadowOf(settings).getNextStartedActivityForResult();
        Activity people = Robolectric.buildActivity(SelectUsersActivity.class, add.intent).setup().get();
        ListView list = people.findViewById(R.id.ChatAddMemberListView);
        int[] row = {-1};
        waitFor(() -> {
            if (list.getAdapter() == null) {
                return false;
            }
            SearchPeopleAdapter adapter = (SearchPeopleAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemData(i) != null && adapter.getItemData(i).id == dan) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        list.performItemClick(null, row[0], row[0]);
        people.findViewById(R.id.done).performClick();
        waitFor(people::isFinishing);
        assertEquals(Collections.singletonList(dan), shadowOf(people).getResultIntent().getSerializableExtra("CheckedList"));

        shadowOf(settings).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(people).getResultIntent());
        waitFor(() -> members.getAdapter().getCount() == 5);
        boolean danListed = false;
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            Object member = members.getAdapter().getItem(i);
            danListed |= member instanceof Friend && ((Friend) member).userId == dan;
        }
        assertTrue(danListed);
    }
}
