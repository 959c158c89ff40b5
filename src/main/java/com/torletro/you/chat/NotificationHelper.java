package com.torletro.you.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pf.common.PfCommon;
import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;

/**
 * Shows a chat push (its "Title", "Msg" and "TickerText" extras, as UModuleFacade copies them from
 * the payload) as a notification that opens the app's message link (ybc://bcmessage): the Messages
 * page, and over it the official chat with the broadcast an official push (OBMessage) names, or
 * the chat of a user's message that has come in (the link screen opens the chat its "Group" names).
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static void showNotification(Intent intent) {
        final Context context = PfCommon.getContext();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(intent.getStringExtra("Title"))
                .setContentText(intent.getStringExtra("Msg"))
                .setTicker(intent.getStringExtra("TickerText"))
                .setAutoCancel(true);
        // One notification per message; pushes without a message id replace each other.
        final String messageId = intent.getStringExtra("messageId");
        final int id = TextUtils.isEmpty(messageId) ? 0 : messageId.hashCode();
        final Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.bc_scheme) + "://"
                + context.getString(R.string.bc_host_bc_message))).setPackage(context.getPackageName());
        if ("OBMessage".equals(intent.getStringExtra("type"))) {
            open.putExtra("msrId", messageId);
        } else if (!TextUtils.isEmpty(messageId)) {
            final MessageObj message = DatabaseManager.getMessageDao().getMessage(messageId);
            final Group group = message == null ? null : DatabaseManager.getGroupDao().getGroup(message.getChatId());
            if (group != null) {
                open.putExtra("Group", new Gson().toJson(group));
            }
        }
        builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = PfCommon.getDefaultNotificationChannel();
            if (channel != null) {
                builder.setChannelId(channel.getId());
            }
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}
