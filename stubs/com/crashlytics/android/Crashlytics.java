// Stand-in for the Crashlytics crash-report client (not served by Maven Central). No report
// leaves the device: breadcrumbs and exceptions go to the device log under the tag "Crashlytics".
package com.crashlytics.android;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Crashlytics INSTANCE = new Crashlytics();

    /**
     * The part that keeps breadcrumbs.
     */
    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void log(int priority, String tag, String msg) {
        android.util.Log.println(priority, TAG, tag + ": " + msg);
    }

    public static void logException(Throwable throwable) {
        android.util.Log.w(TAG, "logException", throwable);
    }

    public static final class Core {
        public void log(String msg) {
            android.util.Log.i(TAG, msg);
        }
    }
}
