package com.renvivel.utility;

import android.content.Context;

/**
 * Starts the app's remote settings. The remote config service itself is not part of this build
 * (no public registry serves it), so fetching means taking the settings of the defaults resource,
 * which RemoteConfigHelper then answers from.
 */
public final class FirebaseUtils {

    private FirebaseUtils() {
    }

    public static void fetchConfig(Context context, int defaultsRes) {
        RemoteConfigHelper.defaults(defaultsRes);
    }
}
