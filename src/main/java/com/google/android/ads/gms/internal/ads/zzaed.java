/*
 * Client-side proxy for IOnAppInstallAdLoadedListener that turns a(zzadp) into transaction 1 on
 * the remote binder.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzaed extends zzew implements zzaeb {
    zzaed(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IOnAppInstallAdLoadedListener");
    }

    @Override
    public final void a(zzadp nativeAppInstallAd) throws RemoteException {
        Parcel data = z();
        // The ad is the only argument, which zzaec reads back as one strong binder for code 1.
        zzey.a(data, nativeAppInstallAd);
        b(1, data);
    }
}
