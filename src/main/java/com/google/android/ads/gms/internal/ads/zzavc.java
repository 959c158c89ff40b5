package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for IPlayStorePurchaseListener. The contract has no calls here: the stub carries
 * the binder.
 */
public abstract class zzavc extends zzex implements zzavb {
    public zzavc() {
        super("com.google.android.ads.gms.ads.internal.purchase.client.IPlayStorePurchaseListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzavb a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.purchase.client.IPlayStorePurchaseListener");
        return local instanceof zzavb ? (zzavb) local : new zzavd(binder);
    }
}
