package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.database.Group;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatDialogActivityTest {

    @After
    public void closeDatabase() {
        DatabaseManager.release(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aTypedMessageIsStoredAndShownWhileNotConnected() throws Exception {
        Group chat = new Group();
        chat.groupId = 3;
        chat.groupType = "Circle";
        chat.displayName = "Team";
        chat.status = "APPROVED";
        chat.jid = "3@conference.chat.localhost";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChatDialogActivity.class).putExtra("Group", chat);
        Activity activity = Robolectric.buildActivity(ChatDialogActivity.class, start).setup().get();

        ((EditText) activity.findViewById(R.id.u_message_input_text)).setText("Hello");
        activity.findViewById(R.id.u_message_input_send).performClick();
        ListView messages = activity.findViewById(R.id.listView);
        for (int i = 0; i < 300 && messages.getAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals("Hello", ((com.torletro.you.database.MessageObj) messages.getAdapter().getItem(0)).getContent());
        assertEquals("Hello", DatabaseManager.getMessageDao().getMessages("3").get(0).getContent());
        assertEquals("", ((EditText) activity.findViewById(R.id.u_message_input_text)).getText().toString());
    }
}
