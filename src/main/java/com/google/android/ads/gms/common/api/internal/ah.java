package com.google.android.ads.gms.common.api.internal;

/**
 * Hears that a tracked pending result was used up, so its tracker can let it go.
 */
interface ah {
    void a(BasePendingResult<?> result);
}
