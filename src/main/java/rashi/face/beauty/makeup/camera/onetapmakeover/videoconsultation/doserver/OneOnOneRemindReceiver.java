/*
 * Handles a reminder broadcast whose action string holds a brand id. It fetches that brand on an
 * io thread and posts a notification that opens the video-consultation screen. Afterwards it hands
 * the same intent to OneOnOneRemindService, whose sync sets the brands' alarms again. goAsync
 * keeps the broadcast alive across the network call, and doFinally releases it and enqueues the
 * job whether the fetch succeeded or failed. Each notification is tagged with its brand id, so a
 * reminder is skipped while the previous one for that brand is still showing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.pf.common.PfCommon;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneConsultationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.push.PushIdGenerator;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationRedirectActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

public class OneOnOneRemindReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("OneOnOneRemindReceiver", "onReceive");
        // An empty or null action returns before goAsync is called, so no PendingResult is left
        // waiting to be finished.
        if (intent == null || StringUtils2.isEmpty(intent.getAction())) {
            return;
        }
        // goAsync lets onReceive return while the Rx chain runs in the background; pr must be
        // finished once, and the doFinally step below does that.
        final PendingResult pr = goAsync();
        // The action is parsed as the brand id, so an action of "42" fetches brand 42. Errors,
        // including a rejected result, are only logged by LogErrorConsumer, and doFinally still
        // runs for them.
        DoNetworkBrand.getBrand(Long.valueOf(intent.getAction())).toSingle()
                .flatMap(result -> createNotificationSingle(context, result))
                .subscribeOn(Schedulers.io())
                .doFinally(() -> finishAndEnqueueService(pr, context, intent))
                .subscribe(result -> logLightweightJob(result), LogErrorConsumer.INSTANCE);
    }

    /**
     * A null result or null payload throws IllegalArgumentException, which turns the chain into an
     * error so no notification is shown; otherwise the notification is deferred into a callable
     * that runs when flatMap subscribes to it.
     */
    private static SingleSource createNotificationSingle(final Context context, final DoNetworkBrand.Result brandResultResult) throws Exception {
        if (brandResultResult == null || brandResultResult.getResult() == null) {
            throw new IllegalArgumentException("The brandResultResult is null");
        }
        final DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result = brandResultResult;
        return Single.fromCallable(() -> showNotificationResult(context, result));
    }

    /**
     * Always yields true once the notification step returns, and logLightweightJob logs that
     * value.
     */
    private static Boolean showNotificationResult(final Context context, final DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) throws Exception {
        showNotification(context, result.getResult());
        return true;
    }

    /**
     * Finishing first releases the broadcast before enqueueWork runs, so an exception from the
     * enqueue cannot leave it pending. JobIntentService requires the same job id, here 1006, for
     * every enqueue of one service class.
     */
    private static void finishAndEnqueueService(final PendingResult pr, final Context context, final Intent intent) throws Exception {
        pr.finish();
        JobIntentService.enqueueWork(context, new ComponentName(context, OneOnOneRemindService.class), 1006, intent);
    }

    private static void logLightweightJob(Object result) throws Exception {
        Log.d("OneOnOneRemindReceiver", "Do light weight job: " + result);
    }

    @SuppressLint("NewApi")
    private static void showNotification(Context context, DoNetworkBrand.BrandResult brandResult) {
        Log.d("OneOnOneRemindReceiver", "showNotification");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is the brand id as text; if a notification with that tag is still active,
        // nothing is posted. A missing NotificationManager also returns silently.
        if (notificationManager == null || isNotificationActive(notificationManager, String.valueOf(brandResult.getId())))
            return;

        Uri videoConsultationUri = VideoConsultationUtility.buildConsultationUri(YMKOneToOneConsultationEvent.Source.REMINDER);
        VideoConsultationRedirectActivity.LaunchRequest launchRequest = new VideoConsultationRedirectActivity.LaunchRequest.Builder(
                videoConsultationUri, VideoConsultationRedirectActivity.RedirectPage.TILE).build();
        Intent intent = VideoConsultationRedirectActivity.createIntent(context, launchRequest);

        // LauncherActivity's parent stack goes under the redirect activity, so Back from the
        // opened screen lands inside the app. Request code 0 with FLAG_UPDATE_CURRENT makes every
        // reminder reuse one PendingIntent, whose extras are replaced by the newest intent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(LauncherActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Title and text come from the POCBrand picked by the brand's extra-info name; with no
        // extra info, null is passed to from.
        VideoConsultationUtility.POCBrand pocBrand = VideoConsultationUtility.POCBrand.from(brandResult.getExtraInfo() != null ? brandResult.getExtraInfo().getName() : null);
        String title = pocBrand.getNotificationTitle();
        String desc = pocBrand.getNotificationContent();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setLights(0xE63082, 1000, 1000)
                .setContentTitle(title)
                .setContentText(desc)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(desc))
                .setTicker(title)
                .setContentIntent(pendingIntent);
        // From Android O a notification needs a channel to be shown; if PfCommon has no default
        // channel, none is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = PfCommon.getDefaultNotificationChannel();
            if (channel != null)
                builder.setChannelId(channel.getId());
        }

        // Only the tag ties the notification to its brand, because the numeric id comes fresh from
        // PushIdGenerator on each call and isNotificationActive matches on tag alone.
        notificationManager.notify(String.valueOf(brandResult.getId()), PushIdGenerator.nextId(), builder.build());
    }

    /**
     * Returns true if any active notification has exactly this tag, or false below API 23 where
     * active notifications cannot be read. An untagged notification never matches.
     */
    private static boolean isNotificationActive(NotificationManager notificationManager, String tag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification item : activeNotifications) {
            if (tag.equals(item.getTag()))
                return true;
        }
        return false;
    }
}
