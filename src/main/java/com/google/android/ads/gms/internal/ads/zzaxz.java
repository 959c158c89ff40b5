package com.google.android.ads.gms.internal.ads;

import android.util.Log;

/**
 * The ads engine's log.
 */
public final class zzaxz {
    private static final String TAG = "Ads";

    private zzaxz() {
    }

    /** A debug message. */
    public static void a(String message) {
        Log.d(TAG, message);
    }
}
