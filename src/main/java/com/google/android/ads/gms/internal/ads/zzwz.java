package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for IAdClickListener; the codes are those of the zzwy stub.
 */
final class zzwz extends zzew implements zzwx {
    zzwz(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.IAdClickListener");
    }

    @Override
    public final void a() throws RemoteException {
        Parcel data = z();
        b(1, data);
    }
}
