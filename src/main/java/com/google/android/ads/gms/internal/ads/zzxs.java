package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for IAdMetadataListener; the codes are those of the zzxr stub.
 */
final class zzxs extends zzew implements zzxq {
    zzxs(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.IAdMetadataListener");
    }

    @Override
    public final void a() throws RemoteException {
        Parcel data = z();
        b(1, data);
    }
}
