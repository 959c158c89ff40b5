package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for IUnifiedNativeAdCallback. The contract has no calls here: the stub carries the
 * binder.
 */
public abstract class zzym extends zzex implements zzyl {
    public zzym() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAdCallback");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzyl a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAdCallback");
        return local instanceof zzyl ? (zzyl) local : new zzyn(binder);
    }
}
