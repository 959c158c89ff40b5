package com.google.android.ads.gms.common.api;

/**
 * The outcome of a call of an API.
 */
public interface Result {
    /** The status of the call that gave this result. */
    Status a();
}
