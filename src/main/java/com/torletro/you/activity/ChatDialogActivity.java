package com.torletro.you.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.BaseActivity;
import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.activity.chatdialog.SendMessageHelper;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat: the one in the "Group" extra, or the one-to-one chat with the user in the "userId" extra.
 * Shows its name and the messages stored for it, which are then read; a text typed in its bar is sent.
 */
public class ChatDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_chat_dialog);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        Group group = getIntent().getParcelableExtra("Group");
        if (group == null && getIntent().hasExtra("userId")) {
            Friend friend = DatabaseManager.getProfileDao().getFriend(String.valueOf(getIntent().getLongExtra("userId", 0)));
            group = friend == null ? null : DatabaseManager.getGroupDao().getGroupByJid(friend.jid);
        }
        if (group == null) {
            return;
        }
        ((TextView) findViewById(R.id.title)).setText(group.displayName);
        showMessages(group);
        // A preview (Intents.openChat's isPreview) is opened to look only.
        if (getIntent().getBooleanExtra("isPreview", false)) {
            findViewById(R.id.u_message_input_bar).setVisibility(View.GONE);
            return;
        }
        final Group chat = group;
        final EditText input = findViewById(R.id.u_message_input_text);
        findViewById(R.id.u_message_input_send).setOnClickListener(v -> send(chat, input));
    }

    private void showMessages(Group group) {
        // Messages are kept under their chat's id (ChatManager.saveMessages).
        String chatId = String.valueOf(group.groupId);
        List<String> texts = new ArrayList<>();
        for (MessageObj message : DatabaseManager.getMessageDao().getMessages(chatId)) {
            texts.add(message.getContent());
        }
        DatabaseManager.getMessageDao().markRead(chatId);
        ((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<>(this, R.layout.u_view_item_text, texts));
    }

    /**
     * The typed text goes out as SendMessageHelper sends a text: stored for the chat first (shown
     * then), then handed to the chat connection, which sends it once connected.
     */
    private void send(Group group, EditText input) {
        String text = input.getText().toString();
        if (text.isEmpty()) {
            return;
        }
        input.setText("");
        SendMessageHelper helper = new SendMessageHelper();
        helper.sendTextMessage(group, text);
        helper.setListener(new SendMessageHelper.OnSendMessageListener() {
            @Override
            public void onSendFailed(List<SendMessageHelper.SendMessageItem> items) {
            }

            @Override
            public void onSendSucceeded(List<SendMessageHelper.SendMessageItem> items) {
                showMessages(group);
            }

            @Override
            public void onSendComplete(List<SendMessageHelper.SendMessageItem> items) {
            }
        });
        helper.send();
    }
}
