package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IUnifiedNativeAdCallback. The contract has no calls here: the proxy carries the binder.
 */
final class zzyn extends zzew implements zzyl {
    zzyn(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAdCallback");
    }
}
