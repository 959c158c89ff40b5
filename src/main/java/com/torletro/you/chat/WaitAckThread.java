/*
 * Waits on a background thread for the chat server to acknowledge a batch of sent message ids,
 * then reports the result and refreshes the affected chats. run registers an ack listener with
 * ChatManager and blocks on this thread's own monitor. It stops waiting when the listener has
 * recorded every sent id or a timeout scaled by the id count expires. If all ids were acked, it
 * may dispatch a share event; otherwise it may post a failure toast. Either way it refreshes each
 * group's stored last message, unregisters the listener and tells the chat list which groups
 * changed.
 */
package com.torletro.you.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torletro.you.ChatListHandler;
import com.torletro.you.DatabaseManager;
import com.torletro.you.UModuleEventManager;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.utility.JsonUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Toasts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.StreamMgmt;

public class WaitAckThread extends Thread {
    private static final String TAG = "e";
    private Handler handler;
    private long ackTimeoutMillis = 10000L;
    private List<Group> groups = new ArrayList<>();
    private List<String> sentIds = new ArrayList<>();
    /**
     * Ids from sentIds that have been acknowledged, each recorded once, so its size reaching
     * sentIds' size means the whole batch is acked.
     */
    private List<String> ackedIds = new ArrayList<>();
    private boolean showResultToast = false;
    private boolean shareVideo = false;
    private boolean sharePhoto = false;
    private boolean sharePost = false;
    private MessageParser.AckListener ackListener
    = new MessageParser.AckListener() {
        @Override
        public boolean onStreamMgmt(StreamMgmt stream) {
            if (stream == null) return false;
            String id = stream.q();
            if (id == null) return false;
            Log.d(TAG, "[WaitAckRunnable] StreamMgmt: " + id);
            String streamType = stream.d();
            // A null type counts as an acknowledgement; a "nack" id is never recorded, so the wait
            // runs on until the timeout and the batch is reported as failed.
            if (streamType == null || !streamType.equals("nack")) {
                if (sentIds.contains(id) && !ackedIds.contains(id)) {
                    ackedIds.add(id);
                }

                if (allAcked()) {
                    // notify must hold the same monitor that run waits on, or it throws
                    // IllegalMonitorStateException.
                    synchronized (WaitAckThread.this) {
                        WaitAckThread.this.notify();
                    }
                }
            }
            // Returns true for every non-null stream with an id, nacks included; false only when
            // the stream or its id is null.
            return true;
        }
    };

    /**
     * Keeps the caller's lists as given. If the batch succeeds, groups must hold at least one
     * group, because its first entry is read for the share event.
     */
    public WaitAckThread(List<Group> groups, List<String> ids) {
        this.groups = groups;
        sentIds = ids;
        ackedIds = new ArrayList<>();
    }

    public void setShowResultToast(boolean show) {
        showResultToast = show;
    }

    public void setShareVideo(boolean shareVideo) {
        this.shareVideo = shareVideo;
    }

    public void setSharePhoto(boolean sharePhoto) {
        this.sharePhoto = sharePhoto;
    }

    public void setSharePost(boolean sharePost) {
        this.sharePost = sharePost;
    }

    @Override
    public void run() {
        handler = new Handler(Looper.getMainLooper());
        // The listener stays registered until after the database updates below.
        ChatManager.getInstance().addAckListener(ackListener);

        // Wait until every sent message is acked or the timeout runs out
        synchronized (this) {
            try {
                // Timeout grows with the number of messages, 10000 ms each: 3 ids give 30 s. If
                // every id is already acked (or the id list is empty), no wait is needed.
                if (!allAcked()) {
                    wait(ackTimeoutMillis * sentIds.size());
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        // A sentIds list with a repeated id can never reach this count, since ackedIds skips
        // duplicates, so such a batch waits out the timeout and ends here as failed.
        if (ackedIds.size() == sentIds.size()) {
            Log.d(TAG, "[WaitAckThread] send success.");
            Group group = groups.get(0);
            if (showResultToast) {
                broadcastShare(group, groups.size(), sharePhoto, shareVideo, sharePost);
            }

        } else {
            Log.d(TAG, "[WaitAckThread] send fail.");
            if (showResultToast) {
                showFailToast();
            }
        }

        Log.d(TAG, "[WaitAckThread] update last message. size = " + groups);

        for (Group group : groups) {
            // As stored now: the chat may have been answered or left while the acks were awaited.
            Group stored = DatabaseManager.getGroupDao().getGroup(String.valueOf(group.groupId));
            if (stored != null) {
                JsonUtils.updateLastMessage(stored);
            }
        }

        ChatManager.getInstance().removeAckListener(ackListener);

        // Runs after the listener is removed, so only groups from the constructor are notified.
        for (Group group : groups) {
            ChatListHandler.notifyGroupUpdated(group.groupId);
        }
    }

    private boolean allAcked() {
        return ackedIds.size() == sentIds.size();
    }

    private void broadcastShare(Group group, int size, boolean sharePhoto, boolean shareVideo, boolean sharePost) {
        String userAvatar = group.avatar;
        String groupName = group.displayName;
        String text = DisplayUtils.formatString(R.string.u_warning_sucess_share, new Object[]{groupName});

        // With three groups the text is the first group's message followed by " +2".
        if (size > 1) text = text + " +" + (size - 1);
        Map<String, String> paramKeyValueList = new HashMap<>();
        paramKeyValueList.put("status", "showToast");
        paramKeyValueList.put("avatar", userAvatar);
        paramKeyValueList.put("text", text);

        // Later checks overwrite shareType, so post beats video and video beats photo; with no
        // flag set the key is absent.
        if (sharePhoto) {
            paramKeyValueList.put("shareType", "photo");
        }
        if (shareVideo) {
            paramKeyValueList.put("shareType", "video");
        }
        if (sharePost) {
            paramKeyValueList.put("shareType", "post");
        }
        // groupId is sent only when exactly one chat was shared to.
        if (size == 1) {
            paramKeyValueList.put("groupId", String.valueOf(group.groupId));
        }

        UModuleEventManager.getInstance().dispatch(new UModuleEventManager.Event2(UModuleEventManager.EventType.SHARE, paramKeyValueList));
    }

    private void showFailToast() {
        // The toast is posted to the main looper, because run executes on this background thread;
        // handler is created at the start of run, before this can be called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toasts.showResource(R.string.u_warning_fail_to_send);
            }
        });
    }
}
