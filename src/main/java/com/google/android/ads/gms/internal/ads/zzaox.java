package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for IRewardedVideoAdListener. The contract has no calls here: the stub carries the
 * binder.
 */
public abstract class zzaox extends zzex implements zzaow {
    public zzaox() {
        super("com.google.android.ads.gms.ads.internal.reward.client.IRewardedVideoAdListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzaow a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.reward.client.IRewardedVideoAdListener");
        return local instanceof zzaow ? (zzaow) local : new zzaoy(binder);
    }
}
