/*
 * Passes each zzasm given to a(...) on to a zzasa held through a WeakReference, so a listener that
 * has been collected is skipped rather than kept alive.
 */
package com.google.android.ads.gms.internal.ads;

import java.lang.ref.WeakReference;

@zzark
public final class zzasl extends zzasu {
    private final WeakReference<zzasa> a;

    public zzasl(zzasa adResponseListener) {
        this.a = new WeakReference<>(adResponseListener);
    }

    @Override
    public final void a(zzasm adResponseParcel) {
        zzasa adResponseListener = this.a.get();
        if (adResponseListener != null) {
            adResponseListener.a(adResponseParcel);
        }
    }
}
