package com.torletro.you.push;

import android.content.Intent;
import android.text.TextUtils;

import com.torletro.you.chat.NotificationHelper;

/**
 * The chat's pushes from users: one that names a message ("messageId") is a chat message, shown as
 * a notification; any other push is not the chat's.
 */
public final class PushHandler {

    private PushHandler() {
    }

    /** @return true when the push is a chat message (and was shown). */
    public static boolean handleMessage(Intent intent) {
        if (TextUtils.isEmpty(intent.getStringExtra("messageId"))) {
            return false;
        }
        NotificationHelper.showNotification(intent);
        return true;
    }
}
