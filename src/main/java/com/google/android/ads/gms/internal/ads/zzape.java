package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IRewardedVideoAdWrapper. The contract has no calls here: the proxy carries the binder.
 */
final class zzape extends zzew implements zzapc {
    zzape(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.reward.client.IRewardedVideoAdWrapper");
    }
}
