package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IUnifiedNativeAdListener. The contract has no calls here: the proxy carries the binder.
 */
final class zzyj extends zzew implements zzyh {
    zzyj(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAdListener");
    }
}
