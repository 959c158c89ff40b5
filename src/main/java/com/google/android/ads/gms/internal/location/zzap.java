package com.google.android.ads.gms.internal.location;

import android.os.IBinder;

import com.google.android.ads.gms.internal.ads.zzew;

/**
 * Proxy for IGoogleLocationManagerService. The contract has no calls here: the proxy carries the
 * binder.
 */
final class zzap extends zzew implements zzao {
    zzap(IBinder remote) {
        super(remote, "com.google.android.ads.gms.location.internal.IGoogleLocationManagerService");
    }
}
