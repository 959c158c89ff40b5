package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

/**
 * Proxy for IRewardedVideoAdListener; the codes are those of the zzaox stub.
 */
final class zzaoy extends zzew implements zzaow {
    zzaoy(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.reward.client.IRewardedVideoAdListener");
    }
}
