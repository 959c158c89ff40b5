package rashi.face.beauty.makeup.camera.onetapmakeover.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pf.common.PfCommon;
import com.pf.common.push.PushManager;
import com.pf.common.push.PushProvider;
import com.pf.common.utility.PreferencesWrapper;
import com.torletro.you.UModuleFacade;

import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKPushNotificationReceivedEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.DeepLinkActivity;

/**
 * The app's side of push notifications: the token the push service gave this device, the id of
 * the last notification opened, and why a notification was not shown. As the push handler (of the
 * push client and the rule-based notifications) it hands the chat's pushes to the chat module and
 * shows the others, their image (subtitle) loaded first, opening their link.
 */
public final class PushListener implements PushManager.PushHandler {

    /** Why a notification was filtered out; NONE when it was shown. */
    public enum FilteredReason {
        NONE("none", 0),
        NOTIFICATION_OFF("notification_off", 1),
        IN_BRAND_MODE("in_brand_mode", 2);

        private final String name;
        private final int value;

        FilteredReason(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    /** The extra of a notification's intent that carries its id. */
    public static final String EXTRA_PUSH_ID = "PushId";

    private static final PreferencesWrapper store = new PreferencesWrapper("PushListener");

    @Override
    public void onRegistered(PushProvider provider, PushManager.PushToken id) {
        setToken(id.getRegistrationId());
    }

    @Override
    public boolean handleMessage(PushProvider provider, Context context, PushManager.PushMessage message) {
        Map<String, String> payload = message.getExtraMap();
        if (payload != null && UModuleFacade.handleGcmPayload(context, payload)) {
            return true;
        }
        FilteredReason filteredReason = QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? FilteredReason.IN_BRAND_MODE
                : !PreferenceHelper.isNotificationEnabled() ? FilteredReason.NOTIFICATION_OFF : FilteredReason.NONE;
        new YMKPushNotificationReceivedEvent(message.getNid(), provider, message.getIid(), filteredReason).send();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (filteredReason != FilteredReason.NONE || message.isSilent() || manager == null) {
            return true;
        }
        Intent open = new Intent(context, DeepLinkActivity.class).setData(message.getLink()).putExtra(EXTRA_PUSH_ID, message.getNid());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                .setTicker(message.getTicker())
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = PfCommon.getDefaultNotificationChannel();
            if (channel != null) {
                builder.setChannelId(channel.getId());
            }
        }
        if (TextUtils.isEmpty(message.getSubtitle())) {
            manager.notify(PushIdGenerator.nextId(), builder.build());
        } else {
            new Handler(Looper.getMainLooper()).post(new ImageLoadRunnable(this, context, message, manager, builder));
        }
        return true;
    }

    /** The push service's token for this device, or "" before it gave one. */
    public static String getToken() {
        return store.getString("TOKEN", "");
    }

    public static void setToken(String token) {
        store.putString("TOKEN", token == null ? "" : token);
    }

    /** The id of the last notification the user opened, or "". */
    public static String getPushId() {
        return store.getString("LAST_PUSH_ID", "");
    }

    /** Records the id of the notification that opened the intent, if it came from one. */
    public static void handlePushIntent(Intent intent) {
        String pushId = intent != null ? intent.getStringExtra(EXTRA_PUSH_ID) : null;
        if (!TextUtils.isEmpty(pushId)) {
            store.putString("LAST_PUSH_ID", pushId);
        }
    }
}
