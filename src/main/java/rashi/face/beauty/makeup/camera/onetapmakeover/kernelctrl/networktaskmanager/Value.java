/*
 * Collects device, build and session identifiers as plain strings, each read from one source:
 * Build fields, string resources, preference helpers or the push listener. The enum declares no
 * constants, so it has no instances and only holds static members.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.pf.common.utility.ConsultationKeyProvider;

import java.util.Objects;
import java.util.TimeZone;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.push.PushListener;

public enum Value {
    /**
     * The empty constant list is what makes Value a holder of static members rather than a set of
     * values.
     */
    ;

    public static final String model = Build.MODEL;
    public static final String manufacturer = Build.MANUFACTURER;

    public static String getSrNumber(final Context context){
        final String sr_number = context.getString(R.string.SR_NUMBER);
        // Only a resource value of exactly "Unknown" is replaced by the fixed serial string; any
        // other value, even empty, is returned as it is.
        return "Unknown".equals(sr_number) ? "YMK140514-01" : sr_number;
    }

    public static String getBuildNumber(final Context context) {
        final String versionName = Globals.getVersionName();
        final String buildNumber = context.getString(R.string.BUILD_NUMBER);
        // Same rule as the serial number, but the fallback is the app version name, which is read
        // before the check.
        return "Unknown".equals(buildNumber) ? versionName : buildNumber;
    }

    public static String getAppVersion() {
        return Globals.getVersionName();
    }

    public static String getTimeZoneId(){
        return TimeZone.getDefault().getID();
    }

    public static String getDeviceId() {
        return ConsultationKeyProvider.currentKey();
    }

    public static String getScreenSize(final Context context) {
        // requireNonNull throws if no window service comes back, instead of failing later on a
        // null display.
        final Display display = Objects.requireNonNull((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point p = new Point();
        display.getSize(p);
        // Written as width, capital X, height, e.g. a 1080 by 1920 display gives "1080X1920".
        return p.x + "X" + p.y;
    }
    public static String getLaunchId(final Context context) {
        return QuickLaunchPreferenceHelper.getLaunchId(context);
    }

    public static String getPushToken() {
        return PushListener.getToken();
    }

    public enum VersionType {
        DEFAULT("for Android"),
        MAKEUP_COLLECTION("MakeupCollection"),
        ;

        private final String type;
        VersionType(final String type) {
            this.type = type;
        }

        /**
         * Package-private, so only code in this package reads the label; e.g. DEFAULT yields "for
         * Android".
         */
        final String getType(){
            return type;
        }
    }
}
