package com.google.android.ads.gms.internal.location;

import android.os.IBinder;

import com.google.android.ads.gms.internal.ads.zzew;

/**
 * Proxy for IFusedLocationProviderCallback. The contract has no calls here: the proxy carries the
 * binder.
 */
final class zzal extends zzew implements zzaj {
    zzal(IBinder remote) {
        super(remote, "com.google.android.ads.gms.location.internal.IFusedLocationProviderCallback");
    }
}
