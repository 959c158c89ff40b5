// Stand-in for the JPush client (not served by Maven Central). It connects to no push server, so
// the device never gets a registration id.
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {
    private static boolean debugMode;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void init(Context context) {
        if (debugMode) {
            android.util.Log.d("JPushInterface", "init: no push server in this build");
        }
    }

    /**
     * "" while the device is not registered, which is always here.
     */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
