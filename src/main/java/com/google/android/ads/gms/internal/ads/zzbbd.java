/*
 * Sends a message and a throwable to Android's log under the single tag "Ads", at error, warning
 * or info level.
 */
package com.google.android.ads.gms.internal.ads;

import android.util.Log;

/**
 * The ads log: a() errors, b() warnings, c() information.
 */
public final class zzbbd {
    private static final String TAG = "Ads";

    /**
     * No instances; every call is static.
     */
    private zzbbd() {
    }

    public static void a(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void b(String message, Throwable error) {
        Log.w(TAG, message, error);
    }

    public static void c(String message, Throwable error) {
        Log.i(TAG, message, error);
    }
}
