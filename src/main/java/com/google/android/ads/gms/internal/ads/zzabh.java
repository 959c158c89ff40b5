package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for IInAppPurchaseListener. The contract has no calls here: the stub carries the
 * binder.
 */
public abstract class zzabh extends zzex implements zzabg {
    public zzabh() {
        super("com.google.android.ads.gms.ads.internal.purchase.client.IInAppPurchaseListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzabg a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.purchase.client.IInAppPurchaseListener");
        return local instanceof zzabg ? (zzabg) local : new zzabi(binder);
    }
}
