package com.torletro.you.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torletro.you.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The text bar under a share or forward page. Send hands the listener the action "sendText" with
 * the typed text under "text" and clears the bar. Empty text is handed on only when the argument
 * "enableEmptyInput" is true.
 */
public class MessageInputFragment extends Fragment {
    public interface MessageInputListener {
        void onAction(String action, Map<String, Object> inputTextInfo);
    }

    private MessageInputListener listener;
    private EditText inputText;

    public void setMessageInputListener(MessageInputListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.u_fragment_message_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        inputText = (EditText) view.findViewById(R.id.u_message_input_text);
        view.findViewById(R.id.u_message_input_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String text = inputText.getText().toString();
        boolean enableEmptyInput = getArguments() != null && getArguments().getBoolean("enableEmptyInput");
        if (listener == null || (text.isEmpty() && !enableEmptyInput)) {
            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("text", text);
        listener.onAction("sendText", info);
        inputText.setText("");
    }
}
