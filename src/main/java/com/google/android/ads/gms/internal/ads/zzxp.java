/*
 * Writes the six arguments in declaration order and hands back the reply's binder.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.ads.gms.dynamic.IObjectWrapper;

/**
 * Proxy for IAdManagerCreator; code 1 is its only call, as in the builder creator zzxk.
 */
final class zzxp extends zzew implements zzxo {
    zzxp(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.IAdManagerCreator");
    }

    @Override
    public final IBinder a(IObjectWrapper context, zzwf adSize, String adUnitId, zzalg adapter, int clientVersion, int type) throws RemoteException {
        Parcel data = z();
        zzey.a(data, context);
        zzey.a(data, adSize);
        // adUnitId goes between adSize and adapter, with the two ints last, and the receiver reads
        // them in this order.
        data.writeString(adUnitId);
        zzey.a(data, adapter);
        data.writeInt(clientVersion);
        data.writeInt(type);
        Parcel reply = a(1, data);
        // The binder is returned unwrapped, so a caller needs a proxy such as zzxn to use its
        // calls.
        IBinder result = reply.readStrongBinder();
        reply.recycle();
        return result;
    }
}
