package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for IUnifiedNativeAdListener. The contract has no calls here: the stub carries the
 * binder.
 */
public abstract class zzyi extends zzex implements zzyh {
    public zzyi() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAdListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzyh a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAdListener");
        return local instanceof zzyh ? (zzyh) local : new zzyj(binder);
    }
}
