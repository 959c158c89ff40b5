package com.torletro.you.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.BaseActivity;
import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat: the one in the "Group" extra, or the one-to-one chat with the user in the "userId" extra.
 * Shows its name and the messages stored for it, which are then read.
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
        // Messages are kept under their chat's id (ChatManager.saveMessages).
        String chatId = String.valueOf(group.groupId);
        List<String> texts = new ArrayList<>();
        for (MessageObj message : DatabaseManager.getMessageDao().getMessages(chatId)) {
            texts.add(message.getContent());
        }
        DatabaseManager.getMessageDao().markRead(chatId);
        ((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<>(this, R.layout.u_view_item_text, texts));
    }
}
