package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for IAppEventListener. The contract has no calls here: the stub carries the binder.
 */
public abstract class zzxu extends zzex implements zzxt {
    public zzxu() {
        super("com.google.android.ads.gms.ads.internal.client.IAppEventListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzxt a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAppEventListener");
        return local instanceof zzxt ? (zzxt) local : new zzxv(binder);
    }
}
