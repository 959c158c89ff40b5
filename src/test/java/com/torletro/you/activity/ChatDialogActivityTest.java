/*
 * Drives the chat screens end to end as the user signed in by SignedInChatTest. Other users, named
 * by their tokens, start chats and block through the chat web API and receive through XMPP
 * connections of their own. The test clicks the app's views and waits on the main looper in
 * between. Chats are reached from the Messages page's request list, from the new-message people
 * search, or through a broadcast link. Each test then checks the bubbles in the list adapter, what
 * reaches the other phone, the toasts, or what the database and the chat web server hold.
 */
package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.SignedInChatTest;
import com.torletro.you.adapter.searchpeople.SearchPeopleAdapter;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.sticker.StickerPagerAdapter;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChatDialogActivityTest extends SignedInChatTest {

    /**
     * The bubble list holds MessageObj items. This returns the content of the one at the position,
     * which for a text is the body the assertions compare.
     */
    private static String text(ListView bubbles, int position) {
        return ((MessageObj) bubbles.getAdapter().getItem(position)).getContent();
    }

    /** The chat of the request from the user, opened from the Messages page. */
    private Activity openRequestFrom(long userId) throws Exception {
        // The request rows fill in only as the sync arrives, so the search for the user's row
        // repeats inside waitFor. The last row whose jid is the user's id at chat.localhost wins.
        // It is kept in an array because the lambda cannot assign a local.
        ListView requests = openMessagesPage();
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < requests.getAdapter().getCount(); i++) {
                if (((Group) requests.getAdapter().getItem(i)).jid.equals(userId + "@chat.localhost")) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        // The click starts the chat screen from the launcher; startedBy builds it from that
        // intent.
        requests.performItemClick(requests.getChildAt(row[0]), row[0], 0);
        return startedBy(launcher);
    }

    private static void send(Activity dialog, String text) {
        ((EditText) dialog.findViewById(R.id.u_message_input_text)).setText(text);
        // Only sets the text and clicks send. The result shows after later waits, since send
        // itself does not idle the looper.
        dialog.findViewById(R.id.u_message_input_send).performClick();
    }

    /**
     * A request another user started, opened from the list and accepted: their message arrives in
     * the open chat; an empty send stores nothing; two texts, a sticker and a photo go to their phone in order (the photo once
     * uploaded, naming its media); the chat's settings open.
     */
    @Test
    public void anAcceptedRequestCarriesTextsAStickerAndAPhotoBothWays() throws Exception {
        // One sticker pack, id 5, holding one sticker, id 51, whose image is an 8 by 8 PNG encoded
        // with ImageIO.
        standIns.chatWeb.addStickerPack(5, "Cats", 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        standIns.chatWeb.addSticker(5, 51, png.toByteArray());
        long bea = id("token-bea");
        // The user of token-bea starts a one-to-one chat with the signed-in user, which reaches
        // the app as a message request.
        startChat("token-bea", me);
        LinkedBlockingQueue<Message> beasPhone = new LinkedBlockingQueue<>();
        // Every message with a body that reaches that user's phone goes into beasPhone in arrival
        // order, for the polls below.
        XMPPTCPConnection phone = phone("token-bea", beasPhone);

        Activity dialog = openRequestFrom(bea);
        TextView title = dialog.findViewById(R.id.title);
        // The title is filled in after the chat screen opens, so the check waits for User followed
        // by the other user's id.
        waitFor(() -> ("User " + bea).equals(title.getText().toString()));
        dialog.findViewById(R.id.acceptButton).performClick();
        // The request bar going away shows the accept took effect.
        waitFor(() -> !dialog.findViewById(R.id.u_message_request_container).isShown());

        // Addressed to the signed-in user's jid, their chat server id at chat.localhost.
        Message hello = new Message(JidCreate.from(me + "@chat.localhost"), Message.Type.chat);
        hello.setBody("Hi Ann");
        // The chat server keeps nothing for a user not signed in: Bea writes once Ann's app is.
        waitFor(() -> ChatManager.getInstance().isConnected());
        phone.sendStanza(hello);
        ListView bubbles = dialog.findViewById(R.id.listView);
        // The incoming text must show as the first bubble of the open chat.
        waitFor(() -> bubbles.getAdapter().getCount() == 1);
        assertEquals("Hi Ann", text(bubbles, 0));

        // The empty send goes first. Had it stored a bubble, the count of 3 would be reached with
        // the wrong texts at positions 1 and 2.
        send(dialog, "");
        send(dialog, "one");
        send(dialog, "two");
        waitFor(() -> bubbles.getAdapter().getCount() == 3);
        // the empty send stored nothing
        assertEquals("one", text(bubbles, 1));
        assertEquals("two", text(bubbles, 2));
        // poll waits up to 10 seconds and returns null on timeout, which makes getBody throw and
        // fails the test. The order of the polls checks the order of delivery.
        assertEquals("one", beasPhone.poll(10, TimeUnit.SECONDS).getBody());
        assertEquals("two", beasPhone.poll(10, TimeUnit.SECONDS).getBody());

        // The sticker pager's adapter may still be null just after the panel opens, so the wait
        // covers both the null adapter and the page count of one.
        dialog.findViewById(R.id.u_message_input_sticker).performClick();
        ViewPager stickers = dialog.findViewById(R.id.u_sticker_pager);
        waitFor(() -> stickers.getAdapter() != null && stickers.getAdapter().getCount() == 1);
        // The first child of the page's first child group is the pack's one sticker, and clicking
        // it sends that sticker.
        ViewGroup page = (ViewGroup) ((StickerPagerAdapter) stickers.getAdapter()).getPage(0).getView();
        ((ViewGroup) page.getChildAt(0)).getChildAt(0).performClick();
        waitFor(() -> bubbles.getAdapter().getCount() == 4);
        Message sticker = beasPhone.poll(10, TimeUnit.SECONDS);
        // The sticker message carries an extension with element sticker in namespace U, and its
        // body is JSON naming sticker 51.
        assertNotNull(sticker.getExtension("sticker", "U"));
        assertTrue(sticker.getBody().contains("\"stickerId\":\"51\""));

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        dialog.findViewById(R.id.u_message_input_plus).performClick();
        // The plus button starts a picker with ACTION_PICK. receiveResult hands back the file URI
        // as a picker would.
        Intent pick = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> bubbles.getAdapter().getCount() == 5);
        // Waits 20 seconds here, twice the text polls, since the photo message is checked for
        // media that has to be uploaded.
        Message photo = beasPhone.poll(20, TimeUnit.SECONDS);
        assertNotNull(photo.getExtension("media", "U"));
        String messageId = ((MessageObj) bubbles.getAdapter().getItem(4)).getMessageId();
        // The stored content's mediaId must not be -1, and the chat web server must hold the
        // file's big version under that id.
        String mediaId = DatabaseManager.getMessageDao().getMessage(messageId).getContentValue("mediaId");
        assertNotEquals("-1", mediaId);
        assertNotNull(standIns.chatWeb.getFile(Long.parseLong(mediaId), "big"));
        phone.disconnect();

        dialog.findViewById(R.id.setting).performClick();
        // The settings screen is started for a result. Its intent carries the chat's Group as a
        // parcelable extra named Group.
        Intent settings = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(MessageSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(bea + "@chat.localhost", ((Group) settings.getParcelableExtra("Group")).jid);
    }

    /** A request declined and blocked: a text to it is not stored and the user is told. */
    @Test
    public void aSendToADeclinedAndBlockedChatIsRefused() throws Exception {
        // This time the user of token-cid starts the chat. The signed-in user declines it from the
        // request bar and picks block in the dialog that follows.
        long cid = id("token-cid");
        startChat("token-cid", me);
        Activity dialog = openRequestFrom(cid);
        waitFor(() -> dialog.findViewById(R.id.u_message_request_container).isShown());
        dialog.findViewById(R.id.declineButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.u_block_button).performClick();
        waitFor(() -> !dialog.findViewById(R.id.u_message_request_container).isShown());

        send(dialog, "still there?");
        // The latest toast is null until one is shown. The wait stops at the first one, so the
        // check below needs that toast to be the refusal.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dialog.getString(R.string.u_warning_send_refused), ShadowToast.getTextOfLatestToast());
        ListView bubbles = dialog.findViewById(R.id.listView);
        for (int i = 0; i < bubbles.getAdapter().getCount(); i++) {
            assertNotEquals("still there?", text(bubbles, i));
        }
    }

    /** A user blocked on another device: the sync keeps the block, and a text to their chat is refused. */
    @Test
    public void aSendToAUserBlockedElsewhereIsRefused() throws Exception {
        long bea = id("token-bea");
        startChat("token-bea", me);
        // The block goes through the web API with the signed-in user's own token, as if from
        // another device. The app can only know of it through what it syncs.
        block(AccountManager.getAccountToken(), bea);
        Activity dialog = openRequestFrom(bea);
        waitFor(() -> dialog.findViewById(R.id.u_message_request_container).isShown());
        // The request is accepted despite the block, so the refusal below cannot come from a
        // request still pending.
        dialog.findViewById(R.id.acceptButton).performClick();
        waitFor(() -> !dialog.findViewById(R.id.u_message_request_container).isShown());

        send(dialog, "hello?");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dialog.getString(R.string.u_warning_send_refused), ShadowToast.getTextOfLatestToast());
        // No bubble at all: the refused text was never stored.
        assertEquals(0, ((ListView) dialog.findViewById(R.id.listView)).getAdapter().getCount());
    }

    /** A user blocked on another device: a photo to their chat is refused like a text, not uploaded and sent. */
    @Test
    public void aPhotoToAUserBlockedElsewhereIsRefused() throws Exception {
        long bea = id("token-bea");
        startChat("token-bea", me);
        block(AccountManager.getAccountToken(), bea);
        Activity dialog = openRequestFrom(bea);
        waitFor(() -> dialog.findViewById(R.id.u_message_request_container).isShown());
        dialog.findViewById(R.id.acceptButton).performClick();
        waitFor(() -> !dialog.findViewById(R.id.u_message_request_container).isShown());

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        dialog.findViewById(R.id.u_message_input_plus).performClick();
        Intent pick = shadowOf(dialog).getNextStartedActivity();
        // The picked photo gets the same refusal toast, and the list stays empty, where an
        // accepted photo would add a bubble.
        shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dialog.getString(R.string.u_warning_send_refused), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) dialog.findViewById(R.id.listView)).getAdapter().getCount());
    }

    /** A user who blocked Ann on their own device: the chat server refuses her text to them, and she is told. */
    @Test
    public void aSendToAUserWhoBlockedTheSenderIsRefused() throws Exception {
        long cid = id("token-cid");
        startChat("token-cid", me);
        Activity dialog = openRequestFrom(cid);
        waitFor(() -> dialog.findViewById(R.id.u_message_request_container).isShown());
        dialog.findViewById(R.id.acceptButton).performClick();
        // Also waits for the app's XMPP connection, so the block the other user makes next meets a
        // connected sender. The refusal then has to come from the chat server.
        waitFor(() -> !dialog.findViewById(R.id.u_message_request_container).isShown() && ChatManager.getInstance().isConnected());
        // The block is on the other user's side; the signed-in user has blocked no one here.
        block("token-cid", me);

        send(dialog, "are you there?");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dialog.getString(R.string.u_warning_send_refused), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The list's new message: the people search lists a followed user once; picked, the first text
     * makes the chat with them and reaches their phone.
     */
    @Test
    public void aNewMessageMakesTheChatWithTheFollowedUserPicked() throws Exception {
        // Adds the user of token-dan to the signed-in user's following list on the chat web
        // server, which is where the people search finds followed users.
        long dan = id("token-dan");
        standIns.chatWeb.addFollowing(AccountManager.getAccountToken(), dan);
        LinkedBlockingQueue<Message> dansPhone = new LinkedBlockingQueue<>();
        XMPPTCPConnection phone = phone("token-dan", dansPhone);
        openMessagesPage();
        launcher.findViewById(R.id.u_linearlayout_create_group).performClick();
        // The create-group button starts the new-message screen, which the test builds from the
        // launcher's started intent.
        Activity dialog = startedBy(launcher);

        ListView people = dialog.findViewById(R.id.ChatAddMemberListView);
        waitFor(() -> people.getAdapter() != null);
        ((EditText) dialog.findViewById(R.id.token_complete)).setText("User " + dan);
        int[] rows = new int[2];
        // Typing User and the id starts the search. This counts the rows holding that user:
        // rows[0] is the count and rows[1] the last matching position, kept in an array so the
        // lambda can write them.
        Runnable count = () -> {
            SearchPeopleAdapter adapter = (SearchPeopleAdapter) people.getAdapter();
            rows[0] = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemData(i) != null && adapter.getItemData(i).id == dan) {
                    rows[0]++;
                    rows[1] = i;
                }
            }
        };
        // The search runs once typing pauses, the server's others a moment later.
        waitFor(() -> {
            count.run();
            return rows[0] > 0;
        });
        // After the first hit, 50 more rounds of about 20 ms give the server's later results time
        // to arrive, so a duplicate row would be counted too.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        count.run();
        assertEquals(1, rows[0]);
        people.performItemClick(null, rows[1], rows[1]);

        send(dialog, "Hello Dan");
        ListView bubbles = dialog.findViewById(R.id.listView);
        // The first send makes the chat. The list must be shown with one bubble, the title must
        // name the user, their phone must get the text, and the database must hold a Group for
        // their jid.
        waitFor(() -> bubbles.isShown() && bubbles.getAdapter().getCount() == 1);
        assertEquals("User " + dan, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Hello Dan", dansPhone.poll(10, TimeUnit.SECONDS).getBody());
        assertNotNull(DatabaseManager.getGroupDao().getGroupByJid(dan + "@chat.localhost"));
        phone.disconnect();
    }

    /** The row of the user in the people list, once listed. */
    private static int rowOf(ListView people, long userId) throws Exception {
        // Waits until the adapter exists and lists the user, then returns the last row with their
        // id.
        int[] row = {-1};
        waitFor(() -> {
            SearchPeopleAdapter adapter = (SearchPeopleAdapter) people.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItemData(i) != null && adapter.getItemData(i).id == userId) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        return row[0];
    }

    /**
     * The list's new message to two followed users picked: the first text makes a group chat with
     * both, which reaches their phones and heads the chats, listed once.
     */
    @Test
    public void aNewMessageToTwoPeopleMakesAGroupChat() throws Exception {
        long cid = id("token-cid");
        long dan = id("token-dan");
        standIns.chatWeb.addFollowing(AccountManager.getAccountToken(), cid);
        standIns.chatWeb.addFollowing(AccountManager.getAccountToken(), dan);
        LinkedBlockingQueue<Message> cidsPhone = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Message> dansPhone = new LinkedBlockingQueue<>();
        XMPPTCPConnection phone1 = phone("token-cid", cidsPhone);
        XMPPTCPConnection phone2 = phone("token-dan", dansPhone);
        openMessagesPage();
        launcher.findViewById(R.id.u_linearlayout_create_group).performClick();
        Activity dialog = startedBy(launcher);

        ListView people = dialog.findViewById(R.id.ChatAddMemberListView);
        // both picked once the list shows both
        int cidRow = rowOf(people, cid);
        int danRow = rowOf(people, dan);
        // With two members picked, the first send makes a Circle chat, the group type startChat
        // also uses for more than one user.
        people.performItemClick(null, cidRow, cidRow);
        people.performItemClick(null, danRow, danRow);
        send(dialog, "Hi both");
        ListView bubbles = dialog.findViewById(R.id.listView);
        waitFor(() -> bubbles.isShown() && bubbles.getAdapter().getCount() == 1);
        assertEquals("Hi both", cidsPhone.poll(10, TimeUnit.SECONDS).getBody());
        assertEquals("Hi both", dansPhone.poll(10, TimeUnit.SECONDS).getBody());
        phone1.disconnect();
        phone2.disconnect();

        // Back returns to the launcher's chat list, where header rows come before the chats.
        dialog.findViewById(R.id.back).performClick();
        ListView chats = launcher.findViewById(R.id.listView);
        waitFor(() -> chats.getAdapter().getCount() > chats.getHeaderViewsCount());
        // Lets about a second more pass, so a second copy of the new chat would show in the count.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(chats.getHeaderViewsCount() + 1, chats.getAdapter().getCount());
        Group made = (Group) chats.getAdapter().getItem(chats.getHeaderViewsCount());
        assertEquals("Circle", made.groupType);
        // Three members: the signed-in user and the two picked.
        assertEquals(3, made.memberCount);
    }

    /** A link to a broadcast (ybc://messages?MSRId=...) opens the Messages page and the official chat with it. */
    @Test
    public void aBroadcastLinkOpensTheOfficialChat() throws Exception {
        standIns.chatWeb.addBroadcast("Welcome to the chat");
        // followLink agrees to the privacy terms and builds the chat screen that the link starts
        // over the Messages page.
        Activity dialog = followLink(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://messages?MSRId=broadcast-0")));

        ListView bubbles = dialog.findViewById(R.id.listView);
        waitFor(() -> bubbles.getAdapter().getCount() == 1);
        assertEquals("Welcome to the chat", text(bubbles, 0));
        assertEquals("Official", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The official chat hides the message input, so no reply can be typed.
        assertFalse(dialog.findViewById(R.id.messageInputContainer).isShown());
    }
}
