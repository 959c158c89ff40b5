package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;

import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;

/**
 * Opens app store listings, noting where the user came from: the store's referrer carries the
 * source and the feature (campaign).
 */
public final class EventLogger {
    private static final String TAG = "EventLogger";

    /** The web page of a store listing; the app's package goes in its "id" field. */
    public static final String STORE_URL = "https://play.google.com/store/apps/details";

    private EventLogger() {
    }

    /**
     * Opens the store listing of the package. False when no store or fallback page could be
     * opened.
     */
    public static boolean logAndOpenStore(Activity activity, String packageName, String source, String feature) {
        Log.d(TAG, "open store: " + packageName + " from " + source + "/" + feature);
        return PackageUtils.openStoreListing(activity, packageName, source, feature);
    }

    /**
     * Opens this app's own store listing, where the user can upgrade or rate it.
     */
    public static boolean openStorePage(Activity activity) {
        return activity != null && logAndOpenStore(activity, activity.getPackageName(), "ymk", "rate");
    }
}
