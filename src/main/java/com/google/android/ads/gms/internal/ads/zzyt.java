package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub for IVideoLifecycleCallbacks; the codes are those of the zzyu proxy.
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
