package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IAppEventListener; the codes are those of the zzxu stub.
 */
final class zzxv extends zzew implements zzxt {
    zzxv(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.IAppEventListener");
    }
}
