package com.torletro.you.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.torletro.you.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageInputFragmentTest {
    @Test
    public void sendHandsOnTheTypedTextAndEmptyTextOnlyWhenAllowed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MessageInputFragment fragment = new MessageInputFragment();
        fragment.setArguments(new Bundle());
        List<String> sent = new ArrayList<>();
        fragment.setMessageInputListener((action, info) -> sent.add(action + ":" + info.get("text")));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        EditText input = fragment.getView().findViewById(R.id.u_message_input_text);

        fragment.getView().findViewById(R.id.u_message_input_send).performClick();
        assertTrue(sent.isEmpty());

        input.setText("hi");
        fragment.getView().findViewById(R.id.u_message_input_send).performClick();
        assertEquals("[sendText:hi]", sent.toString());
        assertEquals("", input.getText().toString());

        fragment.getArguments().putBoolean("enableEmptyInput", true);
        fragment.getView().findViewById(R.id.u_message_input_send).performClick();
        assertEquals("[sendText:hi, sendText:]", sent.toString());
    }
}
