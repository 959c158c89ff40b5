/*
 * Reads remote-config values into typed settings: the skin-care intro test group, a one-to-one log
 * switch, download timeout lists, a geofence flag, background worker settings and a device list.
 * Each read passes the debuggable flag and the bundled defaults resource to RemoteConfigHelper.
 * syncSkinCareIntro also saves the group to preferences and logs an event when the group changes,
 * and it sends a test-id event at most once per process. The other readers only parse and return.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.abtest;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renvivel.utility.RemoteConfigHelper;
import com.pf.common.PfCommon;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.Log;
import com.pf.heartbeat.PfWorkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.TestIdEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

public class ABTestController {

    /**
     * Static and not persisted, so the test-id event is sent again after a process restart.
     */
    private static boolean skinCareIntroTracked = false;

    private static final long cacheDuration = TimeUnit.DAYS.toMillis(365L) * 100;

    /*
        ABTest: Skin care with intro or not
        Remember: Once we set new value, we must enable flag.
     */
    public static boolean syncSkinCareIntro() {
        // A missing or unknown remote string maps to UNDEFINED through fromValue.
        ABTestSkinCareIntro newValue =
                ABTestSkinCareIntro.fromValue(
                        RemoteConfigHelper.getString(PfCommon.isDebuggable(), R.xml.remote_config_defaults, "A_abtest_skincare_intro", ABTestSkinCareIntro.UNDEFINED.getValue())
                );
        // The return value depends only on the remote value, not on the stored preference.
        boolean result = newValue == ABTestSkinCareIntro.YES;
        Log.d("ABTestController", "ABTestSkinCareIntro: " + newValue.getValue() + ", enable: " + result);

        ABTestSkinCareIntro oldValue = PreferenceHelper.getSkinCareIntro();
        boolean enable = PreferenceHelper.getSkinCareIntroEnableFlag();
        // The value is stored when the flag was never set or the group changed. For example, with
        // the flag false and the value NO, NO is saved, the flag is set and an event is logged; a
        // later call with NO and the flag true does nothing. UNDEFINED is never stored, so an
        // earlier real group survives an undefined remote value.
        if (!enable || newValue != oldValue) {
            if (newValue != ABTestSkinCareIntro.UNDEFINED) {
                PreferenceHelper.setSkinCareIntro(newValue);
                PreferenceHelper.setSkinCareIntroEnableFlag(true);

                Bundle params = new Bundle();
                params.putString("behavior", newValue.getValue());
                RemoteConfigHelper.logEvent(Globals.getAppContext(), "SKINCARE_INTRO_BEHAVIOR", params);
            }
        }

        // Sent only for a defined group, so a process that only ever sees UNDEFINED never sends
        // the event.
        if (!skinCareIntroTracked && newValue != ABTestSkinCareIntro.UNDEFINED) {
            new TestIdEvent.Builder(newValue).send();
            skinCareIntroTracked = true;
        }

        return result;
    }

    public static OneToOneLog getOneToOneLog() {
        OneToOneLog result =
                OneToOneLog.fromName(
                        RemoteConfigHelper.getString(PfCommon.isDebuggable(), R.xml.remote_config_defaults, "A_one_to_one_log", OneToOneLog.defaultValue().getName())
                );
        Log.d("ABTestController", "OneToOneLog: " + result.getName());

        // fromName already maps unknown names to ENABLE, so UNDEFINED appears only when the remote
        // string is exactly "undefined"; that case is also turned into ENABLE.
        return (result != OneToOneLog.UNDEFINED ? result : OneToOneLog.defaultValue());
    }

    /**
     * Parses a comma-separated remote string such as "5000,10000" into [5000, 10000]. Empty or
     * missing input returns an immutable empty list, while other input returns a new ArrayList.
     * Integer.parseInt throws NumberFormatException for any non-numeric piece, including " 10000"
     * with a leading space, and nothing here catches it.
     */
    private static List<Integer> getIntegerList(String key) {
        List<Integer> result = new ArrayList<>();
        String timeouts = RemoteConfigHelper.getString(PfCommon.isDebuggable(), R.xml.remote_config_defaults, key, "");

        if (TextUtils.isEmpty(timeouts)) {
            return Collections.emptyList();
        }

        String[] strList = timeouts.split(",");
        for (String time : strList) {
            result.add(Integer.parseInt(time));
        }

        Log.d("ABTestController", "get key:" + key + ", value:" + result);

        return result;
    }

    public static List<Integer> getDownloadConnectionTimeouts() {
        return getIntegerList("A_download_connection_timeout");
    }

    public static List<Integer> getDownloadReadTimeouts() {
        return getIntegerList("A_download_read_timeout");
    }


    //geofence foreground
    public static boolean isGeoForegroundEnabled() {
        return RemoteConfigHelper.getBoolean(PfCommon.isDebuggable(), R.xml.remote_config_defaults, "A_geo_foreground_enable", false);
    }

    /**
     * Each of the four known types reads its own JSON key into WorkerInfo, and any other type gets
     * a default WorkerInfo. With an empty configured string Gson returns null, so a known type
     * yields null; malformed JSON throws JsonSyntaxException out of this method.
     */
    public static PfWorkManager.WorkerInfo getWorkerPing(PfWorkManager.DataType type) {
        Gson gson = new GsonBuilder().create();

        switch (type) {
            case NOTIFICATION:
                return gson.fromJson(RemoteConfigHelper.getString(PfCommon.isDebuggable(),
                        R.xml.remote_config_defaults,
                        "A_worker_ping_notification",
                        ""),
                        PfWorkManager.WorkerInfo.class);

            case LOCATION:
                return gson.fromJson(RemoteConfigHelper.getString(PfCommon.isDebuggable(),
                        R.xml.remote_config_defaults,
                        "A_worker_ping_location",
                        ""),
                        PfWorkManager.WorkerInfo.class);

            case FLUSH:
                return gson.fromJson(RemoteConfigHelper.getString(PfCommon.isDebuggable(),
                        R.xml.remote_config_defaults,
                        "A_worker_ping_flush",
                        ""),
                        PfWorkManager.WorkerInfo.class);
            case LIVE:
                return gson.fromJson(RemoteConfigHelper.getString(PfCommon.isDebuggable(),
                        R.xml.remote_config_defaults,
                        "A_worker_ping_live",
                        ""),
                        PfWorkManager.WorkerInfo.class);
            default:
                return new PfWorkManager.WorkerInfo();
        }
    }

    /**
     * Parses a JSON array into a read-only list. Any failure is logged and yields an empty list.
     * That includes an empty config string: fromJson returns null, and unmodifiableList(null)
     * throws NullPointerException, which the catch handles.
     */
    public static List<HuaweiDevice> getHuaweiDevices() {
        try {
            return Collections.unmodifiableList(new GsonBuilder().create().<List<HuaweiDevice>>fromJson(RemoteConfigHelper.getString(PfCommon.isDebuggable(),
                    R.xml.remote_config_defaults,
                    "A_huawei_device_list",
                    ""),
                    new TypeToken<List<HuaweiDevice>>() {
                    }.getType()));
        } catch (Throwable throwable) {
            Log.e("ABTestController", "", throwable);
            return Collections.emptyList();
        }
    }

    @TypeMarker
    public static class HuaweiDevice {
        /**
         * The JSON key valid_os_ver maps to validOSVer; manufacturer and model use their Java
         * names as keys.
         */
        @SerializedName(value = "valid_os_ver")
        public int validOSVer;

        public String manufacturer;
        public String model;

        @Override
        public String toString() {
            return "HuaweiDevice manufacturer: " + manufacturer + ", model: " + model + ", validOSVer: " + validOSVer;
        }
    }

    public enum OneToOneLog {

        ENABLE("enable"),
        DISABLE("disable"),
        UNDEFINED("undefined");

        private final String mName;

        OneToOneLog(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Scans every constant without breaking, so the last match would win; names are distinct,
         * so at most one matches. A null or unknown name gives ENABLE.
         */
        public static OneToOneLog fromName(String name) {
            OneToOneLog defaultValue = OneToOneLog.defaultValue();

            for (OneToOneLog v: values()) {
                if (v.getName().equals(name)) {
                    defaultValue = v;
                }
            }

            return defaultValue;
        }

        public static OneToOneLog defaultValue() {
            return ENABLE;
        }
    }

    public enum ABTestSkinCareIntro {
        YES("with_intro"),
        NO("no_intro"),
        UNDEFINED("undefined");

        private final String value;

        ABTestSkinCareIntro(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Unlike OneToOneLog.fromName, a null or unknown value gives UNDEFINED rather than a
         * default group.
         */
        public static ABTestSkinCareIntro fromValue(String value) {
            ABTestSkinCareIntro result = UNDEFINED;
            for (ABTestSkinCareIntro ab : values()) {
                if (ab.value.equals(value)) {
                    result = ab;
                    break;
                }
            }
            return result;
        }

    }
}
