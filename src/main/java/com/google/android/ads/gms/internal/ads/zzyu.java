package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IVideoLifecycleCallbacks. The contract has no calls here: the proxy carries the binder.
 */
final class zzyu extends zzew implements zzys {
    zzyu(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.IVideoLifecycleCallbacks");
    }
}
