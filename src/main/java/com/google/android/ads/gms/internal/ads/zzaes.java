/*
 * Client-side proxy for IOnUnifiedNativeAdLoadedListener that sends a(zzaew) as transaction 1.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzaes extends zzew implements zzaeq {
    zzaes(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IOnUnifiedNativeAdLoadedListener");
    }

    @Override
    public final void a(zzaew unifiedNativeAd) throws RemoteException {
        Parcel data = z();
        // Sole argument, read back by zzaer as one strong binder.
        zzey.a(data, unifiedNativeAd);
        b(1, data);
    }
}
