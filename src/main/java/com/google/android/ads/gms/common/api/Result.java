package com.google.android.ads.gms.common.api;

/**
 * The outcome of a call of an API.
 */
public interface Result {
}
