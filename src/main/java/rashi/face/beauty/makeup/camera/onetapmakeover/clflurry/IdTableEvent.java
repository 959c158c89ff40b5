/*
 * Keeps a locally persisted table of four identifiers and reports it, with device and storage
 * figures, as a YMK_Id_Table event. The public static update methods forward to one shared
 * IdTablePreference, whose synchronized setters first store the new value in memory and then call
 * persist. persist sends a fresh event built from the whole in-memory table when the value differs
 * from the stored copy or the last report has expired under the seven-day policy. Only after
 * sending does it write the value and restart the age clock. An unchanged value inside that window
 * sends nothing and writes nothing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pf.common.android.DeviceUtils;
import com.pf.common.base.Preconditions2;
import com.pf.common.cache.PreferenceCacheStore;
import com.pf.common.utility.Base64Utils;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SpaceLimitUnit;

public final class IdTableEvent extends BaseEvent {
    private static class IdTablePreference {

        private static final PreferencesWrapper preferences = new PreferencesWrapper("YMK_Id_Table_Preference");

        /**
         * Configured with a seven-day max age; persist treats isExpired as the signal to resend,
         * and calls updateValidators after each send.
         */
        private static final PreferenceCacheStore refreshPolicy = new PreferenceCacheStore.PreferenceCacheStoreBuilder(preferences, "YMK_Id_Table")
                .addMaxAge(7, TimeUnit.DAYS)
                .build();

        /**
         * Loaded once when the shared instance is created; a missing entry becomes empty text, the
         * same value a null update is turned into.
         */
        private String umaId = preferences.getString("UMA_ID", "");
        private String advertisingId = preferences.getString("ADVERTISING_ID", "");
        private String jpushId = preferences.getString("JPUSH_ID", "");
        private String fcmId = preferences.getString("FCM_ID", "");

        synchronized void updateUmaId(String umaId) {
            // Null is stored as empty text, so persist compares it against the stored default, and
            // the event treats it as absent.
            this.umaId = (umaId == null)? "":umaId;
            persist("UMA_ID", this.umaId);
        }

        synchronized void updateAdvertisingId(String advertisingId) {
            this.advertisingId = (advertisingId == null)? "":advertisingId;
            persist("ADVERTISING_ID", this.advertisingId);
        }

        synchronized void updateJpushId(String jpushId) {
            this.jpushId = (jpushId == null)? "":jpushId;
            persist("JPUSH_ID", this.jpushId);
        }

        synchronized void updateFcmId(String fcmId) {
            this.fcmId = (fcmId == null)? "":fcmId;
            persist("FCM_ID", this.fcmId);
        }

        // Sends the table when the stored value changed or the last report has expired
        private void persist(String key, String value){
            // Compares against the persisted copy, not the in-memory field, which already holds
            // the new value. Example: stored "a" updated to "a" within seven days sends nothing;
            // updated to "b" it sends and stores "b".
            if(!Preconditions2.equal(preferences.getString(key, ""), value)
                    || refreshPolicy.isExpired()) {
                // The event is built from this object, so it carries the value the caller just
                // assigned plus the current values of the other three ids. The stored copy is
                // written only after sending.
                new IdTableEvent(this).send();
                preferences.putString(key, value);
                refreshPolicy.updateValidators();
            }
        }
    }

    private IdTableEvent(@NonNull IdTablePreference publicIds) {
        super("YMK_Id_Table");
        // Assigns a new map to the inherited params field and fills it directly; addCommonParams
        // is not called in this constructor.
        params = new HashMap<>();
        params.put("ver", "6");
        params.put("uma_id", publicIds.umaId);
        // The platform ANDROID_ID is Base64-encoded before sending. advertisingId and fcmId below
        // are encoded the same way; jpushId is sent as it is.
        params.put("device_id", Base64Utils.encodeBase64(Settings.Secure.getString(Globals.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID)));
        params.put("flash_storage", String.valueOf(getExternalStorageMegabytes()));
        params.put("free_storage", String.valueOf(SpaceLimitUnit.getFreeSpace(Environment.getDataDirectory(), CapacityUnit.MBS)));

        // ram_size is left out when total memory is unknown. The kilobyte total is narrowed to int
        // before conversion to megabytes.
        if(DeviceUtils.getTotalMemoryKb() != null) {
            params.put("ram_size", String.valueOf(CapacityUnit.KBS.toMegabytes(DeviceUtils.getTotalMemoryKb().intValue())));
        }

        // Empty ids, including ones set by a null update, are omitted rather than sent as empty
        // values.
        if(!TextUtils.isEmpty(publicIds.advertisingId)) {
            params.put("advertising_id", Base64Utils.encodeBase64(publicIds.advertisingId));
        }

        if(!TextUtils.isEmpty(publicIds.fcmId)) {
            params.put("fcm_id", Base64Utils.encodeBase64(publicIds.fcmId));
        }

        if(!TextUtils.isEmpty(publicIds.jpushId)) {
            params.put("jpush_id", publicIds.jpushId);
        }
    }

    /**
     * Returns the external storage size in megabytes. When storage is not mounted it converts 0;
     * when StatFs throws, the error is logged and not rethrown, and the size is still converted.
     */
    private static Long getExternalStorageMegabytes() {
        long externalStorageSize = 0;
        try {
            boolean sdCardExist = isExternalStorageMounted();
            if (sdCardExist) {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // Casting the block count to long makes the product 64-bit. Example: 4096-byte
                // blocks times 15,000,000 blocks is 61,440,000,000 bytes, far beyond int range.
                externalStorageSize = stat.getBlockSize() * (long) stat.getBlockCount();
            }
        } catch (Throwable e) {
            Log.e("YMK_Id_Table", "File system access failed " + e);
        }
        return CapacityUnit.BYTES.toMegabytes(externalStorageSize);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The single shared table; each of the four static updaters goes through it, so its
     * synchronized methods serialize concurrent updates.
     */
    private static final IdTablePreference preference = new IdTablePreference();

    public static void updateUmaId(String uma_id) {
        preference.updateUmaId(uma_id);
    }

    public static void updateAdvertisingId(String advertisingId) {
        preference.updateAdvertisingId(advertisingId);
    }

    public static void updateJpushId(String jpushId) {
        preference.updateJpushId(jpushId);
    }

    public static void updateFcmId(String fcmId) {
        preference.updateFcmId(fcmId);
    }

}
