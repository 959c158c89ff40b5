/*
 * Shares a post to a followed user, stops the chat server before the send, and checks that the
 * loading dialog the send shows is dismissed rather than left up. The user's row is found by
 * rescanning the adapter in a waitFor condition until some row's data carries his id.
 */
package com.torletro.you.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.you.R;
import com.torletro.you.SignedInChatTest;
import com.torletro.you.UModuleFacade;
import com.torletro.you.adapter.searchpeople.SearchPeopleAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SharePostActivityTest extends SignedInChatTest {

    /**
     * A post shared to a followed user while the chat server cannot be reached: no chat is made,
     * and the loading dialog goes instead of spinning on.
     */
    @Test
    public void aShareThatMakesNoChatTakesTheLoadingDialogDown() throws Exception {
        long dan = id("token-dan");
        standIns.chatWeb.addFollowing(AccountManager.getAccountToken(), dan);
        // The post JSON passed here starts the share activity from the launcher.
        UModuleFacade.shareBCPost(launcher, "{\"postId\":1}");
        Activity share = startedBy(launcher);
        ListView people = share.findViewById(R.id.ChatAddMemberListView);
        int[] row = {-1};
        waitFor(() -> {
            SearchPeopleAdapter adapter = (SearchPeopleAdapter) people.getAdapter();
            // A null adapter or null row data is skipped while the list loads, and the last
            // matching row wins.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItemData(i) != null && adapter.getItemData(i).id == dan) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        people.performItemClick(null, row[0], row[0]);

        // the network goes before the send
        standIns.chatWeb.stop();
        ((EditText) share.findViewById(R.id.u_message_input_text)).setText("Look at this");
        share.findViewById(R.id.u_message_input_send).performClick();
        // The latest dialog right after the send click is the loading one, which must be showing
        // before it goes.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
    }
}
