package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IRewardedVideoAdWrapper; the codes are those of the zzapd stub.
 */
final class zzape extends zzew implements zzapc {
    zzape(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.reward.client.IRewardedVideoAdWrapper");
    }
}
