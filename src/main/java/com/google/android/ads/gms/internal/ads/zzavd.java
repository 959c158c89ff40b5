package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IPlayStorePurchaseListener; the codes are those of the zzavc stub.
 */
final class zzavd extends zzew implements zzavb {
    zzavd(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.purchase.client.IPlayStorePurchaseListener");
    }
}
