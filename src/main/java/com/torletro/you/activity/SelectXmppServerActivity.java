/*
 * Lists the server URLs held by the ChatManager singleton. Tapping one selects it by list position
 * and reconnects, and the Disconnect button selects index -1 and reconnects. The connection status
 * listener is registered only between onStart and onStop, and each message it gets is shown as a
 * toast.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torletro.you.R;
import com.torletro.you.chat.ChatManager;

/**
 * Lets the user pick the XMPP server to connect to, or disconnect
 */
public class SelectXmppServerActivity extends Activity {

    ListView serverListView;
    ArrayAdapter<String> serverAdapter;

    ChatManager.ConnectionStatusListener connectionListener = new ChatManager.ConnectionStatusListener() {

        @Override
        public void onMessage(final String message) {
            // Posting through the list view runs the toast on the UI thread, whichever thread
            // calls onMessage.
            serverListView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.u_activity_select_xmpp_server);

        serverAdapter = new ArrayAdapter<>(this, R.layout.u_view_item_text);

        serverListView = (ListView) findViewById(R.id.listViewXmppServer);
        serverListView.setAdapter(serverAdapter);

        // Rows are added in getServerList order, so a row's position is the index that
        // selectServer receives.
        for (String url : ChatManager.getInstance().getServerList()) {
            serverAdapter.add(url);
        }

        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatManager.getInstance().selectServer(position);
                ChatManager.getInstance().reconnect();
            }
        });

        findViewById(R.id.buttonDisconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Disconnect button passes -1, which is not a list position, and then
                // reconnects.
                ChatManager.getInstance().selectServer(-1);
                ChatManager.getInstance().reconnect();
            }
        });

    }

    @Override
    protected void onStart() {
        // Registered in onStart and cleared in onStop, so toasts appear only while this screen is
        // visible.
        ChatManager.getInstance().setConnectionStatusListener(connectionListener);

        super.onStart();
    }

    @Override
    protected void onStop() {
        ChatManager.getInstance().clearConnectionStatusListener();

        super.onStop();
    }

}
