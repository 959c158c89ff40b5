package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IUnifiedNativeAdListener; the codes are those of the zzyi stub.
 */
final class zzyj extends zzew implements zzyh {
    zzyj(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAdListener");
    }
}
