/*
 * Client-side proxy for the IAdLoaderBuilderCreator descriptor. It writes the four arguments in
 * parameter order, sends code 1 through a(int, Parcel), and returns the binder from the reply
 * without wrapping it.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public final class zzxk extends zzew implements zzxj {
    zzxk(IBinder iBinder) {
        super(iBinder, "com.google.android.ads.gms.ads.internal.client.IAdLoaderBuilderCreator");
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxj
    public final IBinder a(IObjectWrapper iObjectWrapper, String str, zzalg adConfig, int i) throws RemoteException {
        Parcel data = z();
        zzey.a(data, iObjectWrapper);
        data.writeString(str);
        zzey.a(data, adConfig);
        data.writeInt(i);
        Parcel reply = a(1, data);
        IBinder strongBinder = reply.readStrongBinder();
        // The binder reference is read before recycle(), and converting it into a typed interface
        // is left to the caller.
        reply.recycle();
        return strongBinder;
    }
}
