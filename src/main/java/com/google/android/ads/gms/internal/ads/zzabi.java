package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IInAppPurchaseListener. The contract has no calls here: the proxy carries the binder.
 */
final class zzabi extends zzew implements zzabg {
    zzabi(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.purchase.client.IInAppPurchaseListener");
    }
}
