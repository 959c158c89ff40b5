package com.torletro.you.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pf.common.PfCommon;
import com.torletro.you.R;

/**
 * Shows a chat push (its "Title", "Msg" and "TickerText" extras, as UModuleFacade copies them from
 * the payload) as a notification that opens the app.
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
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = PfCommon.getDefaultNotificationChannel();
            if (channel != null) {
                builder.setChannelId(channel.getId());
            }
        }
        // One notification per message; pushes without a message id replace each other.
        final String messageId = intent.getStringExtra("messageId");
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(TextUtils.isEmpty(messageId) ? 0 : messageId.hashCode(), builder.build());
    }
}
