package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub for IRewardedVideoAdWrapper. The contract has no calls here: the stub carries the
 * binder.
 */
public abstract class zzapd extends zzex implements zzapc {
    public zzapd() {
        super("com.google.android.ads.gms.ads.internal.reward.client.IRewardedVideoAdWrapper");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzapc a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.reward.client.IRewardedVideoAdWrapper");
        return local instanceof zzapc ? (zzapc) local : new zzape(binder);
    }
}
