package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IPlayStorePurchaseListener. The contract has no calls here: the proxy carries the
 * binder.
 */
final class zzavd extends zzew implements zzavb {
    zzavd(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.purchase.client.IPlayStorePurchaseListener");
    }
}
