package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IRewardedVideoAdListener. The contract has no calls here: the proxy carries the binder.
 */
final class zzaoy extends zzew implements zzaow {
    zzaoy(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.reward.client.IRewardedVideoAdListener");
    }
}
