package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for ICorrelationIdProvider. The contract has no calls here: the stub carries the
 * binder.
 */
public abstract class zzya extends zzex implements zzxz {
    public zzya() {
        super("com.google.android.ads.gms.ads.internal.client.ICorrelationIdProvider");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzxz a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.ICorrelationIdProvider");
        return local instanceof zzxz ? (zzxz) local : new zzyb(binder);
    }
}
