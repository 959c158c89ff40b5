package com.google.android.ads.gms.common.api;

/**
 * A result that holds something to give back once it is no longer used: b() releases it.
 */
public interface Releasable {
    void b();
}
