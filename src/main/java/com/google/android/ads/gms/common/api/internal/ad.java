package com.google.android.ads.gms.common.api.internal;

import android.util.Log;

import com.google.android.ads.gms.common.api.PendingResult;
import com.google.android.ads.gms.common.api.Result;
import com.google.android.ads.gms.common.api.Status;

/**
 * Runs a zacm's transform on a succeeded result (on zacc's pool): the call it makes is chained to
 * the next link; a null call fails the next link (status 13). The result is released after.
 */
final class ad implements Runnable {
    private final zacm a;
    private final Result b;

    ad(zacm owner, Result result) {
        this.a = owner;
        this.b = result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void run() {
        try {
            PendingResult<?> next = a.a.a(b);
            if (next == null) {
                zacm.access$3400(a.b, new Status(13, "Transform returned null"));
            } else {
                a.b.a(next);
            }
        } catch (RuntimeException e) {
            Log.w("TransformedResultImpl", "Transform failed", e);
            zacm.access$3400(a.b, new Status(8, e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()));
        } finally {
            zacm.access$3000(a, b);
        }
    }
}
