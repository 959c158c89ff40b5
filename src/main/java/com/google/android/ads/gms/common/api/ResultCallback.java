package com.google.android.ads.gms.common.api;

/**
 * Hears the result of a pending call.
 */
public interface ResultCallback<R extends Result> {
    /** Hears the result once it is ready. */
    void a(R result);
}
