package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for IVideoLifecycleCallbacks. The contract has no calls here: the stub carries the
 * binder.
 */
public abstract class zzyt extends zzex implements zzys {
    public zzyt() {
        super("com.google.android.ads.gms.ads.internal.client.IVideoLifecycleCallbacks");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzys a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IVideoLifecycleCallbacks");
        return local instanceof zzys ? (zzys) local : new zzyu(binder);
    }
}
