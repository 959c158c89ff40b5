package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IAppEventListener. The contract has no calls here: the proxy carries the binder.
 */
final class zzxv extends zzew implements zzxt {
    zzxv(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.IAppEventListener");
    }
}
