/*
 * Turns a promotion alarm into a visible notification. Work arrives from DauPromoteReceiver, and
 * only intents tagged by DauPromoteUnit pass. The next unshown entry of
 * DauPromoteUnit.Notification is picked and its index saved. A receipt event carrying the filter
 * reason is sent for every picked entry, but the notification is posted only when neither
 * quick-launch mode nor the notification preference blocks it. Either way the launch time is
 * recorded and the next alarm scheduled, chaining entries until none remain.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.PfSafeJobIntentService;
import android.util.Log;

import com.pf.common.PfCommon;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKPushNotificationReceivedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.push.PushIdGenerator;
import rashi.face.beauty.makeup.camera.onetapmakeover.push.PushListener;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.DeepLinkActivity;

public class DauPromoteService extends PfSafeJobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
        Context context = Globals.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Without a NotificationManager the work ends before any preference or schedule is
        // touched, so no further alarm is set from here.
        if (manager == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork failed since NotificationManager is null");
            return;
        }

        if (!DauPromoteUnit.isFromPromote(intent)) {
            return;
        }

        // Null means every entry has already been shown for this app version, and returning here
        // leaves no alarm scheduled.
        DauPromoteUnit.Notification notification = DauPromoteUnit.nextNotification();
        if (notification == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
            return;
        }

        // Saved before the filter check, so a filtered entry also counts as shown and the next run
        // moves on to the following one.
        DauPromoteUnit.saveLastShowIndex(notification.ordinal());

        // Copies the alarm's extras, including the promotion tag, then adds the entry name and
        // deep-link URI that onNotificationClicked later reads.
        Intent intentActivity = new Intent(context, DeepLinkActivity.class).putExtras(intent);
        DauPromoteUnit.putNotificationExtras(intentActivity, notification);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        String contentText = context.getString(notification.contentRes);

        PushListener.FilteredReason filteredReason = filterReason();
        new YMKPushNotificationReceivedEvent(null, YMKPushNotificationReceivedEvent.Provider.APP, notification.initialId, filteredReason.getName()).send();

        if (filteredReason == PushListener.FilteredReason.NONE) {
            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setAutoCancel(true)
                    .setLights(0xE63082, 1000, 1000)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .setTicker(contentText);

            // From Android O on, notifications are posted to a channel; if the default channel is
            // null, none is set on the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = PfCommon.getDefaultNotificationChannel();
                if (channel != null) {
                    notiBuilder.setChannelId(channel.getId());
                }
            }
            manager.notify(PushIdGenerator.nextId(), notiBuilder.build());
        }

        // Recording now as the launch time makes the next schedule count four days from this run.
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleFromSource("DauPromoteService");
    }

    /**
     * Quick-launch mode takes precedence: when it is on, IN_BRAND_MODE is reported even if
     * notifications are also disabled.
     */
    private static PushListener.FilteredReason filterReason() {
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            return PushListener.FilteredReason.IN_BRAND_MODE;
        }

        return !PreferenceHelper.isNotificationEnabled()
                ? PushListener.FilteredReason.NOTIFICATION_OFF
                : PushListener.FilteredReason.NONE;
    }
}
