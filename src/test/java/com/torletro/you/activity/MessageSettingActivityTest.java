/*
 * Drives the chat settings screen through its real UI under Robolectric, using the signed-in setup
 * that SignedInChatTest provides. Each test opens a group chat from the Messages page's requests
 * through settingsOf. That builds the settings activity from the intent the chat's setting button
 * starts for a result. The test then picks someone on the add-people page through add, which hands
 * that page's result back to settings. The rowOf helpers rescan adapters inside waitFor conditions
 * because rows arrive as data loads, and lists checks the member list for a user id.
 */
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
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MessageSettingActivityTest extends SignedInChatTest {

    /** The row of the request or chat with the id, once listed. */
    private static int rowOf(ListView list, long groupId) throws Exception {
        // A one-element array lets the lambda set the row. It starts at -1 for not found yet, and
        // each matching row overwrites it, so the last match wins.
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Every item is cast to Group, so this helper only suits lists that hold groups
                // alone.
                if (((Group) list.getAdapter().getItem(i)).groupId == groupId) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        return row[0];
    }

    /** The row of the people page that matches, once listed. */
    private static int rowOf(ListView people, Predicate<SearchPeopleData> match) throws Exception {
        int[] row = {-1};
        waitFor(() -> {
            SearchPeopleAdapter adapter = (SearchPeopleAdapter) people.getAdapter();
            // The adapter may not be set yet when the condition is checked, hence the null check.
            // Rows that have no data yet are skipped.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItemData(i) != null && match.test(adapter.getItemData(i))) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        return row[0];
    }

    /** The settings of the chat opened from the Messages page's requests. */
    private Activity settingsOf(ListView requests, long groupId) throws Exception {
        int row = rowOf(requests, groupId);
        // Clicking the request's row starts its chat, and startedBy returns that activity.
        requests.performItemClick(requests.getChildAt(row), row, 0);
        Activity dialog = startedBy(launcher);
        waitFor(() -> dialog.findViewById(R.id.setting).isShown());
        dialog.findViewById(R.id.setting).performClick();
        // The setting button starts the settings for a result. Its intent is replayed into a
        // Robolectric-built MessageSettingActivity that setup() takes through create, start and
        // resume.
        ShadowActivity.IntentForResult opened = shadowOf(dialog).getNextStartedActivityForResult();
        return Robolectric.buildActivity(MessageSettingActivity.class, opened.intent).setup().get();
    }

    /** On the settings' add-people page, the people the row matches picked: the members then listed. */
    private static ListView add(Activity settings, int membersBefore, Predicate<SearchPeopleData> match) throws Exception {
        ListView members = settings.findViewById(R.id.memberListView);
        // Waiting for the expected count first means the click below lands on a loaded list.
        waitFor(() -> members.getAdapter().getCount() == membersBefore);
        // Position 0 is the add-people row, and no view is passed with the click.
        members.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult add = shadowOf(settings).getNextStartedActivityForResult();
        Activity people = Robolectric.buildActivity(SelectUsersActivity.class, add.intent).setup().get();
        ListView list = people.findViewById(R.id.ChatAddMemberListView);
        int row = rowOf(list, match);
        list.performItemClick(null, row, row);
        people.findViewById(R.id.done).performClick();
        waitFor(people::isFinishing);
        // The pick reaches settings as RESULT_OK with the people page's result intent, the pair
        // onActivityResult would receive.
        shadowOf(settings).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(people).getResultIntent());
        return members;
    }

    /**
     * True if any row is a Friend with this user id. Rows of other types are skipped rather than
     * cast.
     */
    private static boolean lists(ListView members, long userId) {
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            Object member = members.getAdapter().getItem(i);
            if (member instanceof Friend && ((Friend) member).userId == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A group chat another user started, opened from the Messages page: its settings list its
     * members; their add-people row opens the people page, and the followed user picked there joins.
     */
    @Test
    public void aGroupChatsSettingsAddTheFollowedUserPicked() throws Exception {
        long cid = id("token-cid");
        long dan = id("token-dan");
        // The account follows dan, so the add page can offer him.
        standIns.chatWeb.addFollowing(AccountManager.getAccountToken(), dan);
        // A group chat started by bea with the user and cid, so it arrives as a request.
        long team = startChat("token-bea", me, cid);
        Activity settings = settingsOf(openMessagesPage(), team);
        assertEquals("Chat settings", ((TextView) settings.findViewById(R.id.title)).getText().toString());

        // There are four rows before the pick, and adding dan makes five.
        ListView members = add(settings, 4, person -> person.id == dan);
        waitFor(() -> members.getAdapter().getCount() == 5);
        assertTrue(lists(members, dan));
    }

    /** A group chat the user took is offered on the add-people page; picked, its members join. */
    @Test
    public void aGroupChatPickedOnTheAddPageBringsItsMembers() throws Exception {
        long cid = id("token-cid");
        long dan = id("token-dan");
        long eve = id("token-eve");
        // A chat eve started with the user and dan. Accepting it below makes it a chat the user
        // took.
        long friends = startChat("token-eve", me, dan);
        long team = startChat("token-bea", me, cid);
        ListView requests = openMessagesPage();
        int row = rowOf(requests, friends);
        requests.performItemClick(requests.getChildAt(row), row, 0);
        Activity taken = startedBy(launcher);
        waitFor(() -> taken.findViewById(R.id.u_message_request_container).isShown());
        taken.findViewById(R.id.acceptButton).performClick();
        // Once friends is accepted, only the team request remains.
        waitFor(() -> requests.getAdapter().getCount() == 1);

        // Picking the friends group adds its two other members, dan and eve, so four rows become
        // six.
        ListView members = add(settingsOf(requests, team), 4,
                picked -> picked.type == SearchPeopleData.Type.GROUP && picked.id == friends);
        waitFor(() -> members.getAdapter().getCount() == 6);
        assertTrue(lists(members, dan) && lists(members, eve));
    }
}
