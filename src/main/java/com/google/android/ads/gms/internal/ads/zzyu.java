package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IVideoLifecycleCallbacks; the codes are those of the zzyt stub.
 */
final class zzyu extends zzew implements zzys {
    zzyu(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.IVideoLifecycleCallbacks");
    }
}
