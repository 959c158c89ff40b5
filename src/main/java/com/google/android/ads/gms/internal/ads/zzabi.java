package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IInAppPurchaseListener; the codes are those of the zzabh stub.
 */
final class zzabi extends zzew implements zzabg {
    zzabi(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.purchase.client.IInAppPurchaseListener");
    }
}
