/*
 * Opens one chat screen and keeps it in step with the message store. onCreate registers a
 * chat-list listener and a server-answer listener, which onDestroy removes. It then either shows
 * the people picker or resolves the chat in the background with OpenTask. bind makes a found chat
 * current in group, answers a pending request first, and loads its messages into BubbleAdapter.
 * Text, sticker and photo sends pass through withChat, which creates the chat on the first send
 * when group is still null (from newMembers or the picker's choices), and then through send. send
 * reloads the list through showMessages once the helper reports back.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.you.BaseFragmentActivity;
import com.torletro.you.ChatListHandler;
import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.UserSession;
import com.torletro.you.activity.chatdialog.ChatBubbleViews;
import com.torletro.you.activity.chatdialog.ChatroomCreator;
import com.torletro.you.activity.chatdialog.SendMessageHelper;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.broadcast.BroadcastMessageManager;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.chat.ChatMessageUtils;
import com.torletro.you.chat.MessageParser;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.fragment.MessageInputFragment;
import com.torletro.you.fragment.MessageRequestFragment;
import com.torletro.you.fragment.SelectPeopleFragment;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.sticker.StickerObj;
import com.torletro.you.utility.StringUtils2;

import org.jxmpp.util.XmppStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A chat, opened as the app opens it: the one in the "Group" extra (the chat list, the message
 * requests, a push), the one-to-one chat with the user in the "userId" extra (made on the first
 * message when there is none yet), the official chat with the broadcast in the "msrId" extra (a
 * link; "isPreview" opens it to look only), or a new chat with the people picked on it
 * ("createNewMessage"). Shows its name and its messages as bubbles, which are then read, and
 * follows them as they come; a message request is answered first. Texts, stickers and photos go
 * out from its bar; a send the chat refuses (declined or blocked) says so. Its settings open the
 * chat's settings.
 */
public class ChatDialogActivity extends BaseFragmentActivity {
    /**
     * Request codes tell onActivityResult whether the result is a picked photo or the settings
     * screen closing.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_SETTINGS = 2;

    /**
     * Null until OpenTask, withChat or a settings result binds a chat; while null, showMessages
     * and openSettings do nothing and withChat creates a chat before running its action.
     */
    private Group group;
    /** The people the chat is made with on the first message, while there is no chat yet. */
    private List<Long> newMembers;
    private TextView titleView;
    private ListView listView;
    private final BubbleAdapter bubbles = new BubbleAdapter();
    private FriendsManager friendsManager;
    /**
     * Set only in new-message mode; when non-null, withChat takes the members from its search
     * results instead of newMembers.
     */
    private SelectPeopleFragment peoplePicker;

    /**
     * Only a change to the bound chat's id reloads, and the reload is posted with runOnUiThread so
     * the list is touched on the UI thread whichever thread reports the change.
     */
    private final ChatListHandler.OnChatListChangedListener chatListener = (type, groupId) -> {
        if (group != null && group.groupId == groupId) {
            runOnUiThread(this::showMessages);
        }
    };

    /** The chat server refuses ("nack") a message of this chat that none of its members may receive: the user is told. */
    private final MessageParser.AckListener refusalListener = answer -> {
        // Only a "nack" answer is looked up, using answer.q() as the id in the message store; any
        // other answer, or a null one, gives null.
        MessageObj sent = answer == null || !"nack".equals(answer.d()) ? null : DatabaseManager.getMessageDao().getMessage(answer.q());
        // The stored message's chat id is compared with the group id as a string, the same key
        // showMessages reads messages by.
        if (sent != null && group != null && String.valueOf(group.groupId).equals(sent.getChatId())) {
            runOnUiThread(() -> StringUtils2.showToast(this, getString(R.string.u_warning_send_refused)));
        }
        // Returns true whenever a stored message matched the nack, even when it belongs to another
        // chat and no toast is shown here.
        return sent != null;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_chat_dialog);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.setting).setOnClickListener(v -> openSettings());
        titleView = findViewById(R.id.title);
        listView = findViewById(R.id.listView);
        listView.setAdapter(bubbles);
        friendsManager = new FriendsManager(this);
        // Both listeners are added here and removed in onDestroy, so a closed screen stops hearing
        // chat changes and server answers.
        ChatListHandler.registerListener(chatListener);
        ChatManager.getInstance().addAckListener(refusalListener);

        MessageInputFragment input = new MessageInputFragment();
        input.setArguments(new Bundle());
        input.setMessageInputListener(this::onInputAction);
        // commitNow attaches the input bar at once, inside onCreate.
        getSupportFragmentManager().beginTransaction().add(R.id.messageInputContainer, input).commitNow();
        // A preview hides the input so the chat can only be read; bind also hides it later for
        // broadcast chats.
        if (getIntent().getBooleanExtra("isPreview", false)) {
            findViewById(R.id.messageInputContainer).setVisibility(View.GONE);
        }

        // New-message mode does no lookup: group stays null until the first send, when withChat
        // makes or picks the chat from the people chosen.
        if (getIntent().getBooleanExtra("createNewMessage", false)) {
            titleView.setText(R.string.u_new_message);
            findViewById(R.id.u_select_people_container).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            peoplePicker = new SelectPeopleFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.u_select_people_container, peoplePicker).commitNow();
        } else {
            // Runs on the thread pool rather than AsyncTask's default serial executor, so the
            // lookup does not queue behind sends, which use SERIAL_EXECUTOR.
            new OpenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChatListHandler.unregisterListener(chatListener);
        ChatManager.getInstance().removeAckListener(refusalListener);
        friendsManager.release();
    }

    /**
     * Finds the chat the intent names, in the background: stored, or asked of the server (the
     * official chat of a broadcast, the user of a one-to-one chat); a one-to-one chat without a name
     * takes the other person's.
     */
    private class OpenTask extends AsyncTask<Void, Void, Group> {
        /**
         * Set in the background and read in onPostExecute, only when no chat was found, so the
         * screen still shows whom the message is for.
         */
        private String title;

        @Override
        protected Group doInBackground(Void... voids) {
            Intent intent = getIntent();
            String msrId = intent.getStringExtra("msrId");
            Group found = intent.getParcelableExtra("Group");
            // A broadcast id is used only when no Group extra was passed; the fetched chat is
            // returned as is, without the name fill-in below.
            if (found == null && msrId != null) {
                return new BroadcastMessageManager().fetchOfficialGroup(friendsManager, msrId, intent.getBooleanExtra("isPreview", false));
            }
            if (found != null) {
                // The stored row, looked up by the id as a string, replaces the passed Group; the
                // passed one is used only when nothing is stored.
                Group stored = DatabaseManager.getGroupDao().getGroup(String.valueOf(found.groupId));
                found = stored != null ? stored : found;
            } else if (intent.hasExtra("userId")) {
                long userId = intent.getLongExtra("userId", 0);
                Friend friend = findFriend(userId);
                // An unknown user gives null and no title, so onPostExecute leaves the screen
                // unchanged.
                if (friend == null) {
                    return null;
                }
                title = friend.getDisplayName();
                found = DatabaseManager.getGroupDao().getGroupByJid(friend.jid);
                if (found == null) {
                    // With no stored one-to-one chat, the user's id is kept so that the first send
                    // creates the chat. This field is written here on the background thread and
                    // cleared by bind.
                    newMembers = Collections.singletonList(userId);
                }
            }
            // Only a "Dual" chat with a null or empty name gets one, from the other person's
            // profile.
            if (found != null && "Dual".equals(found.groupType) && (found.displayName == null || found.displayName.isEmpty())) {
                Friend friend = DatabaseManager.getFriendDao().getFriend(found.jid);
                if (friend == null) {
                    try {
                        // The jid's local part is read as the user id, so "12345@host" gives
                        // 12345; a non-numeric local part leaves the name unset.
                        friend = findFriend(Long.parseLong(XmppStringUtils.parseLocalpart(found.jid)));
                    } catch (NumberFormatException e) {
                        friend = null;
                    }
                }
                if (friend != null) {
                    found.displayName = friend.getDisplayName();
                }
            }
            return found;
        }

        @Override
        protected void onPostExecute(Group found) {
            // Nothing is bound once the screen is closing.
            if (isFinishing()) {
                return;
            }
            if (found != null) {
                bind(found);
            } else if (title != null) {
                titleView.setText(title);
            }
        }
    }

    /** The user stored, else the server's (then stored). */
    private Friend findFriend(long userId) {
        // Profiles are stored under the user id as a string.
        Friend friend = DatabaseManager.getProfileDao().getFriend(String.valueOf(userId));
        if (friend == null) {
            List<Friend> found = friendsManager.queryFriends(Collections.singletonList(userId));
            friend = found.isEmpty() ? null : found.get(0);
            if (friend != null) {
                // The server's answer is stored with BASIC_FIELDS, so the next lookup finds it in
                // the store.
                DatabaseManager.getProfileDao().update(friend, Friend.BASIC_FIELDS);
            }
        }
        return friend;
    }

    private void bind(Group chat) {
        group = chat;
        // A chat now exists, so the pending members for creating one are dropped.
        newMembers = null;
        titleView.setText(chat.displayName);
        findViewById(R.id.u_select_people_container).setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // Broadcast chats have no settings and no input.
        findViewById(R.id.setting).setVisibility(chat.isBroadcast() ? View.GONE : View.VISIBLE);
        if (chat.isBroadcast()) {
            findViewById(R.id.messageInputContainer).setVisibility(View.GONE);
        }
        // The request panel is set up before the messages load, so a pending request shows its
        // answers above them.
        showRequest();
        showMessages();
    }

    /** A message request shows its answers above the messages until it is answered. */
    private void showRequest() {
        View container = findViewById(R.id.u_message_request_container);
        // Only the "PENDING" status shows the panel; any other status, or null, hides it.
        boolean pending = "PENDING".equals(group.status);
        container.setVisibility(pending ? View.VISIBLE : View.GONE);
        if (!pending) {
            return;
        }
        MessageRequestFragment request = new MessageRequestFragment();
        request.setGroup(group);
        request.setListener(new MessageRequestFragment.MessageRequestListener() {
            @Override
            public void onAccept() {
                answered("APPROVED");
            }

            @Override
            public void onDecline() {
                answered("DECLINED");
            }
        });
        // replace drops any earlier request fragment when bind runs again, and commitNow attaches
        // the new one before updateDescription is called on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.u_message_request_container, request).commitNow();
        request.updateDescription();
    }

    private void answered(String status) {
        // The answer is set on the bound Group object itself, so a later showRequest on the same
        // object keeps the panel hidden.
        group.status = status;
        findViewById(R.id.u_message_request_container).setVisibility(View.GONE);
    }

    private void showMessages() {
        if (group == null) {
            return;
        }
        // Messages are kept under their chat's id (ChatManager.saveMessages).
        String chatId = String.valueOf(group.groupId);
        // Each call reloads every message of the chat from the store and replaces the adapter's
        // list.
        bubbles.messages = DatabaseManager.getMessageDao().getMessages(chatId);
        bubbles.notifyDataSetChanged();
        // Marked read only after loading, so the messages just shown are the ones counted as read.
        DatabaseManager.getMessageDao().markRead(chatId);
        // Scrolls to the newest message, which is at the end of the list.
        listView.setSelection(bubbles.getCount() - 1);
    }

    private void onInputAction(String action, Map<String, Object> info) {
        // Action names come from MessageInputFragment; any other name is ignored.
        if (action.equals("sendText")) {
            String text = (String) info.get("text");
            // The text is read before withChat, because the action may run later, after the chat
            // has been created.
            withChat(chat -> {
                SendMessageHelper helper = new SendMessageHelper();
                helper.sendTextMessage(chat, text);
                send(helper);
            });
        } else if (action.equals("sendSticker")) {
            StickerObj sticker = (StickerObj) info.get("sticker");
            withChat(chat -> {
                SendMessageHelper helper = new SendMessageHelper();
                helper.addMessage(chat, MessageObj.MessageType.Sticker,
                        ChatMessageUtils.generateStickerContent(sticker.stickerId, sticker.packId, sticker.url));
                send(helper);
            });
        } else if (action.equals("chatPlus")) {
            // The picked image comes back to onActivityResult under REQUEST_PHOTO.
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_PHOTO);
        }
    }

    /**
     * Lets an action run at once on a bound chat, or later from ChatroomCreator's success
     * callback.
     */
    private interface ChatAction {
        void run(Group chat);
    }

    /**
     * Runs the action on the chat; without one yet, the chat is first made with the people it is
     * for (a one-to-one chat already stored for the one person picked is taken instead).
     */
    private void withChat(ChatAction action) {
        if (group != null) {
            action.run(group);
            return;
        }
        // Defaults are the one-to-one member from OpenTask and the title already shown; the
        // picker, when present, overrides both.
        List<Long> members = newMembers;
        CharSequence title = titleView.getText();
        if (peoplePicker != null) {
            members = new ArrayList<>();
            // With one pick, that pick's name becomes the title used if the created chat has no
            // name.
            if (peoplePicker.getSearchResults().size() == 1) {
                title = peoplePicker.getSearchResults().get(0).name;
            }
            for (SearchPeopleData picked : peoplePicker.getSearchResults()) {
                // A single picked chat is used as it is, with no creation.
                if (SearchPeopleData.Type.GROUP == picked.type && peoplePicker.getSearchResults().size() == 1) {
                    bind((Group) picked.value);
                    action.run(group);
                    return;
                } else if (SearchPeopleData.Type.GROUP == picked.type) {
                    // A picked chat among several adds all its member ids to the new chat.
                    members.addAll(DatabaseManager.getTaskDao().getMemberIds(picked.id));
                } else {
                    members.add(picked.id);
                }
            }
            // One person in the end (picked alone, or the only member of a picked chat) reuses
            // that person's stored one-to-one chat, found by jid, when there is one.
            if (members.size() == 1) {
                Friend friend = DatabaseManager.getProfileDao().getFriend(String.valueOf(members.get(0)));
                Group dual = friend == null ? null : DatabaseManager.getGroupDao().getGroupByJid(friend.jid);
                if (dual != null) {
                    bind(dual);
                    action.run(group);
                    return;
                }
            }
        }
        // Nothing to create a chat with: the action is dropped without a message.
        if (members == null || members.isEmpty()) {
            return;
        }
        final CharSequence name = title;
        ChatroomCreator creator = new ChatroomCreator(this, friendsManager, new ArrayList<>(members));
        creator.setListener(new ChatroomCreator.CreateListener() {
            @Override
            public void onSuccess(Group newGroup) {
                // Stored before bind, so later lookups of this chat by id or jid in the group
                // store find it.
                DatabaseManager.getGroupDao().insertOrUpdate(newGroup);
                bind(newGroup);
                // bind has just set the title to the chat's own name; when that name is empty, the
                // picked name is shown instead.
                if (newGroup.displayName == null || newGroup.displayName.isEmpty()) {
                    titleView.setText(name);
                }
                action.run(newGroup);
            }

            @Override
            public void onError(String error) {
                // On failure the action is dropped and group stays null, so the next send tries to
                // create the chat again.
                StringUtils2.showToast(ChatDialogActivity.this, getString(R.string.u_error_server_response));
            }
        });
        creator.send();
    }

    /**
     * The messages go out as SendMessageHelper sends them: stored for the chat first (shown then),
     * then handed to the chat connection; one the chat refuses is not stored and the user is told.
     */
    private void send(SendMessageHelper helper) {
        // One after another, so the messages go out in the order they were sent.
        helper.setExecutor(AsyncTask.SERIAL_EXECUTOR);
        helper.setWaitActContext(this);
        helper.setListener(new SendMessageHelper.OnSendMessageListener() {
            @Override
            public void onSendFailed(List<SendMessageHelper.SendMessageItem> items) {
                // The refusal toast appears only when the helper reports at least one failed item.
                if (!items.isEmpty()) {
                    StringUtils2.showToast(ChatDialogActivity.this, getString(R.string.u_warning_send_refused));
                }
            }

            @Override
            public void onSendSucceeded(List<SendMessageHelper.SendMessageItem> items) {
                // Both success and completion reload the list, so the stored messages show with
                // their new state.
                showMessages();
            }

            @Override
            public void onSendComplete(List<SendMessageHelper.SendMessageItem> items) {
                showMessages();
            }
        });
        helper.send();
    }

    private void openSettings() {
        // Settings need a bound chat; before the first send nothing opens.
        if (group != null) {
            startActivityForResult(new Intent(this, MessageSettingActivity.class).putExtra("Group", group), REQUEST_SETTINGS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one without data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PHOTO && data.getData() != null) {
            Uri picked = data.getData();
            withChat(chat -> {
                // The image is read only inside the action, once a chat exists; a Uri that gives
                // no item sends nothing.
                ImageItem item = StringUtils2.imageItemFromUri(this, picked);
                if (item == null) {
                    return;
                }
                SendMessageHelper helper = new SendMessageHelper();
                helper.sendPhotos(chat, Collections.singletonList(item));
                send(helper);
            });
        } else if (requestCode == REQUEST_SETTINGS) {
            // Leaving the chat closes this screen; otherwise a returned Group is bound again,
            // which refreshes the title, request panel and list.
            if (data.getBooleanExtra("isLeaveGroup", false)) {
                finish();
            } else if (data.getParcelableExtra("Group") != null) {
                bind(data.getParcelableExtra("Group"));
            }
        }
    }

    /** The chat's messages as bubbles: the user's own on the right, others' on the left. */
    private class BubbleAdapter extends BaseAdapter {
        /**
         * Replaced as a whole by showMessages, never edited in place.
         */
        List<MessageObj> messages = new ArrayList<>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public MessageObj getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Six layouts, matching the range 0 to 5 that getItemViewType returns.
            return 6;
        }

        /** 0-2: the user's text, sticker, photo; 3-5: others'. */
        @Override
        public int getItemViewType(int position) {
            MessageObj message = getItem(position);
            // For example, a photo from someone else is kind 2 and type 2 + 3 = 5.
            int kind = message.getMessageType() == MessageObj.MessageType.Sticker ? 1
                    : message.getMessageType() == MessageObj.MessageType.Photo ? 2 : 0;
            return isMine(message) ? kind : kind + 3;
        }

        private boolean isMine(MessageObj message) {
            String me = UserSession.getInstance().getJid();
            // With no jid in the session, every message counts as someone else's and shows on the
            // left.
            return me != null && me.equals(message.getSenderId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageObj message = getItem(position);
            int type = getItemViewType(position);
            ChatBubbleViews.ChatItemHolder holder = new ChatBubbleViews.ChatItemHolder();
            LayoutInflater inflater = getLayoutInflater();
            View view;
            switch (type) {
                case 1: view = ChatBubbleViews.SendViews.inflateSendSticker(holder, inflater, parent); break;
                case 2: view = ChatBubbleViews.SendViews.inflateSendPhoto(holder, inflater, parent); break;
                case 3: view = ChatBubbleViews.ReceiveViews.inflateRecvText(holder, inflater, parent); break;
                case 4: view = ChatBubbleViews.ReceiveViews.inflateRecvSticker(holder, inflater, parent); break;
                case 5: view = ChatBubbleViews.ReceiveViews.inflateRecvPhoto(holder, inflater, parent); break;
                default: view = ChatBubbleViews.SendViews.inflateSendText(holder, inflater, parent); break;
            }
            // The user's own bubbles are aligned to the right, with the sending and failure marks
            // hidden.
            if (type < 3) {
                ((LinearLayout) view).setGravity(Gravity.END);
                holder.sendingProgressView.setVisibility(View.GONE);
                holder.sendFailImage.setVisibility(View.GONE);
            }
            if (holder.checkBoxView != null) {
                holder.checkBoxView.setVisibility(View.GONE);
            }
            if (holder.timeText != null && message.getCreateTime() != null) {
                holder.timeText.setText(StringUtils2.formatDate(message.getCreateTime()));
            }
            // type % 3 gives the content kind on either side: 4 % 3 = 1 is a sticker and 5 % 3 = 2
            // is a photo.
            if (type % 3 == 1) {
                Glide.with(ChatDialogActivity.this).load(message.getContentValue("url")).into(holder.stickerImage);
            } else if (type % 3 == 2) {
                String path = message.getContentValue("imageItem");
                // A local image file is loaded when its path exists on disk; otherwise the
                // thumbnail value from the content is loaded.
                Object picture = path != null && new File(path).exists() ? new File(path) : message.getContentValue("thumbnail");
                Glide.with(ChatDialogActivity.this).load(picture).into(holder.photoImage);
            } else {
                holder.contentText.setText(message.getContent());
            }
            return view;
        }
    }
}
