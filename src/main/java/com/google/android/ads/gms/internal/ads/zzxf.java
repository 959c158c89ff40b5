/*
 * Client-side proxy for the IAdLoader descriptor and the sending counterpart of zzxe. Calls that
 * return a value pass their code and data to a(int, Parcel), read the reply, then recycle it. The
 * two request-carrying calls use b and read nothing back.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzxf extends zzew implements zzxd {
    zzxf(IBinder iBinder) {
        super(iBinder, "com.google.android.ads.gms.ads.internal.client.IAdLoader");
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxd
    public final void a(zzwb adRequestParcel) throws RemoteException {
        Parcel data = z();
        zzey.a(data, adRequestParcel);
        b(1, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxd
    public final String a() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(2, data);
        String string = reply.readString();
        // The string is read before recycle(), because a recycled Parcel must not be used again.
        reply.recycle();
        return string;
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxd
    public final boolean c() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(3, data);
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxd
    public final String b() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(4, data);
        String string = reply.readString();
        reply.recycle();
        return string;
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxd
    public final void a(zzwb adRequestParcel, int i) throws RemoteException {
        Parcel data = z();
        zzey.a(data, adRequestParcel);
        data.writeInt(i);
        b(5, data);
    }
}
