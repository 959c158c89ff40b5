package com.google.android.ads.gms.location;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.ads.gms.internal.ads.zzex;

/**
 * Binder stub for ILocationListener. The contract has no calls here: the stub carries the binder.
 */
public abstract class zzs extends zzex implements zzr {
    public zzs() {
        super("com.google.android.ads.gms.location.ILocationListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzr a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.location.ILocationListener");
        return local instanceof zzr ? (zzr) local : new zzt(binder);
    }
}
