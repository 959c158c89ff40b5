package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for ICorrelationIdProvider; the codes are those of the zzya stub.
 */
final class zzyb extends zzew implements zzxz {
    zzyb(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.ICorrelationIdProvider");
    }
}
