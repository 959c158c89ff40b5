package com.torletro.you.chatlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.you.R;
import com.torletro.you.SignedInChatTest;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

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

    /** A chat someone starts once the Messages page has loaded shows there, and opens with their text. */
    @Test
    public void aChatStartedWhileThePageIsOpenShowsWithItsText() throws Exception {
        long cid = id("token-cid");
        ListView requests = openMessagesPage();
        waitFor(() -> SyncDataHelper.groupListSynced && ChatManager.getInstance().isConnected());
        startChat("token-cid", me);
        XMPPTCPConnection phone = phone("token-cid", new LinkedBlockingQueue<>());
        Message hello = new Message(JidCreate.from(me + "@chat.localhost"), Message.Type.chat);
        hello.setBody("Hi Ann, it's Cid");
        phone.sendStanza(hello);
        phone.disconnect();

        waitFor(() -> names(requests).equals(Collections.singleton("User " + cid)));
        requests.performItemClick(requests.getChildAt(0), 0, 0);
        ListView bubbles = startedBy(launcher).findViewById(R.id.listView);
        waitFor(() -> bubbles.getAdapter().getCount() == 1);
        assertEquals("Hi Ann, it's Cid", ((MessageObj) bubbles.getAdapter().getItem(0)).getContent());
    }

    /**
     * A request accepted in its chat, where the user writes: back on the Messages page it has left
     * the requests and heads the chats, named after the other user, with the last message.
     */
    @Test
    public void anAcceptedChatIsListedWithItsLastMessage() throws Exception {
        long bea = id("token-bea");
        startChat("token-bea", me);
        ListView requests = openMessagesPage();
        waitFor(() -> requests.getAdapter().getCount() == 1);
        requests.performItemClick(requests.getChildAt(0), 0, 0);
        Activity dialog = startedBy(launcher);
        waitFor(() -> dialog.findViewById(R.id.u_message_request_container).isShown());
        dialog.findViewById(R.id.acceptButton).performClick();
        waitFor(() -> !dialog.findViewById(R.id.u_message_request_container).isShown());
        ((EditText) dialog.findViewById(R.id.u_message_input_text)).setText(" See you ");
        dialog.findViewById(R.id.u_message_input_send).performClick();
        dialog.findViewById(R.id.back).performClick();

        ListView chats = launcher.findViewById(R.id.listView);
        waitFor(() -> requests.getAdapter().getCount() == 0 && chats.getAdapter().getCount() > chats.getHeaderViewsCount()
                && "See you".equals(row(chats, R.id.bc_notification_last_message_desc)));
        assertEquals("User " + bea, row(chats, R.id.bc_notification_main_desc));
    }

    /**
     * The other user of a chat blocked from its row's menu, the phone turned before the server
     * answers: the answer reaches the page that was left, which closes its progress without a crash.
     */
    @Test
    public void aBlockAnsweredAfterThePhoneTurnedClosesItsProgress() throws Exception {
        long bea = id("token-bea");
        // Ann's chat with Bea, started from her other device, where Bea wrote
        startChat(AccountManager.getAccountToken(), bea);
        openMessagesPage();
        waitFor(() -> SyncDataHelper.groupListSynced && ChatManager.getInstance().isConnected());
        XMPPTCPConnection phone = phone("token-bea", new LinkedBlockingQueue<>());
        Message hello = new Message(JidCreate.from(me + "@chat.localhost"), Message.Type.chat);
        hello.setBody("Hi Ann");
        phone.sendStanza(hello);
        phone.disconnect();
        ListView chats = launcher.findViewById(R.id.listView);
        waitFor(() -> chats.getChildCount() > chats.getHeaderViewsCount());
        chats.getChildAt(chats.getHeaderViewsCount()).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Block", menu.getAdapter().getItem(1).toString());
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // up to the progress the block shows, the server's answer not taken yet
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        Configuration turned = new Configuration(launcher.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        waitFor(() -> !progress.isShowing());
    }

    /** The text of the first chat row's view. */
    private static String row(ListView chats, int view) {
        View row = chats.getAdapter().getView(chats.getHeaderViewsCount(), null, chats);
        return ((TextView) row.findViewById(view)).getText().toString();
    }
}
