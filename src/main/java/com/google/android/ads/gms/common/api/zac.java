package com.google.android.ads.gms.common.api;

/**
 * Hears that the pending result with the given id went away with its service.
 */
public interface zac {
    void a(Integer resultId);
}
