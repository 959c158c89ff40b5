/*
 * Brings up the XMPP chat connection for the current session. connect() first fetches the user's
 * own info when the jid is missing, then runs checkAndConnect(). That method connects at once if
 * XMPP is already enabled, enables it and connects when the current version string is not "0", and
 * otherwise sends a heartbeat, enabling and connecting only when the result is "1". Errors are
 * only logged, and they stop the chain.
 */
package com.torletro.you.chatlist;

import android.util.Log;

import com.torletro.you.UserSession;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.UserInfo;

public class XmppConnector {

    private static final String TAG = "c";
    private FriendCallbacks userInfoRequest;
    private FriendsManager session;
    private FriendCallbacks heartbeatRequest;

    public void connect(FriendsManager s) {
        Log.d(TAG, "[checkJIDAndHeartbeatBeforeConnect] start");
        // The session is kept so that later callbacks can reuse it for their requests.
        this.session = s;

        String jid = UserSession.getInstance().getJid();
        if (jid == null || jid.isEmpty()) {
            Log.d(TAG, "[connectXMPP] jid is null or empty.");
            SelfInfoCallback callback = new SelfInfoCallback();
            // After the info is stored, checkAndConnect() runs without checking the jid again.
            this.userInfoRequest = FriendRequests.getUserInfo(this.session, callback, callback);
            this.userInfoRequest.execute();
        } else {
            this.checkAndConnect();
        }
    }

    private void checkAndConnect() {
        Log.d(TAG, "[checkAndConnect] start");
        if (!ChatManager.getInstance().isXmppEnabled()) {
            if (this.isCvEmpty()) {
                Log.d(TAG, "[checkAndConnect] cv is empty");
                HeartbeatCallback callback = new HeartbeatCallback();
                this.heartbeatRequest = FriendRequests.sendHeartbeat(this.session, callback, callback);
                this.heartbeatRequest.execute();
            } else {
                Log.d(TAG, "[checkAndConnect] cv is not empty");
                this.enableXmpp();
                this.connectXmpp();
            }
        } else {
            Log.d(TAG, "[checkAndConnect] xmpp is enable");
            this.connectXmpp();
        }
    }

    public boolean isCvEmpty() {
        // getCurrentVersion() must not be null here, and only the exact string "0" counts as
        // empty.
        return UserSession.getInstance().getCurrentVersion().equals("0");
    }

    private void enableXmpp() {
        ChatManager.getInstance().setXmppEnabled(true);
    }

    public void connectXmpp() {
        Log.d(TAG, "[doConnectXMPP] start. jid=" + UserSession.getInstance().getJid());
        ChatManager.getInstance().connect(UserSession.getInstance().getJid(), UserSession.getInstance().getToken(), false, null);
    }

    private class HeartbeatCallback implements FriendCallbacks.ResultCallback, FriendCallbacks.ErrorCallback {

        @Override
        public void onResult(Object result) {
            // ResultCallback is raw here, so the result is cast; a non-String result would throw
            // ClassCastException.
            this.handleHeartbeat((String) result);
        }

        /**
         * A heartbeat error leaves XMPP disabled, and nothing here retries it.
         */
        @Override
        public void onError(String errorMsg) {
        }

        public void handleHeartbeat(String result) {
            Log.d(TAG, "heartbeat result=" + result);
            // A null result, or any value other than "1", leaves XMPP off without retrying.
            if (result != null && result.equals("1")) {
                enableXmpp();
                connectXmpp();
            }
        }
    }

    private class SelfInfoCallback implements FriendCallbacks.ResultCallback<UserInfo>, FriendCallbacks.ErrorCallback {

        @Override
        public void onResult(UserInfo result) {
            Log.d(TAG, "[GetSelfInfoCallback] onComplete");
            // A null result is only logged, and no connection is attempted.
            if (result != null) {
                UserSession.getInstance().setUserInfo(result);
                checkAndConnect();
            } else {
                Log.d(TAG, "[GetSelfInfoCallback] result is null.");
            }
        }

        @Override
        public void onError(String errorMsg) {
            Log.d(TAG, "[GetSelfInfoCallback] errorMsg=" + errorMsg);
        }
    }
}
