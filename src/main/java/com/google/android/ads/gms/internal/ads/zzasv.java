package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for IAdResponseListener; the codes are those of the zzasu stub.
 */
final class zzasv extends zzew implements zzast {
    zzasv(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.request.IAdResponseListener");
    }

    @Override
    public final void a(zzasm adResponse) throws RemoteException {
        Parcel data = z();
        zzey.a(data, adResponse);
        b(1, data);
    }
}
