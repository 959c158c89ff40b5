package rashi.face.beauty.makeup.camera.onetapmakeover.push;

import android.content.Intent;
import android.text.TextUtils;

import com.pf.common.utility.PreferencesWrapper;

/**
 * The app's side of push notifications: the token the push service gave this device, the id of
 * the last notification opened, and why a notification was not shown.
 */
public final class PushListener {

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

    private PushListener() {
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
