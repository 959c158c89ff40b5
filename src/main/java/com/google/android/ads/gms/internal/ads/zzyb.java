package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for ICorrelationIdProvider. The contract has no calls here: the proxy carries the binder.
 */
final class zzyb extends zzew implements zzxz {
    zzyb(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.ICorrelationIdProvider");
    }
}
