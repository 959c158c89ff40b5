package com.google.android.ads.gms.location;

import android.os.IBinder;

import com.google.android.ads.gms.internal.ads.zzew;

/**
 * Proxy for ILocationListener. The contract has no calls here: the proxy carries the binder.
 */
final class zzt extends zzew implements zzr {
    zzt(IBinder remote) {
        super(remote, "com.google.android.ads.gms.location.ILocationListener");
    }
}
