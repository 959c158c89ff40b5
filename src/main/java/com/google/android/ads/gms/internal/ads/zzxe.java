/*
 * Receiving side of the IAdLoader binder: dispatchTransaction maps incoming codes 1 to 5 onto the
 * abstract zzxd methods that a subclass implements. Arguments are read from parcel in the order
 * zzxf writes them. Each handled case writes the no-exception header to parcel2 before any result.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzxe extends zzex implements zzxd {
    public zzxe() {
        super("com.google.android.ads.gms.ads.internal.client.IAdLoader");
    }

    @Override // com.google.android.ads.gms.internal.ads.zzex
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        switch (i) {
            case 1:
                a(zzey.a(parcel, zzwb.CREATOR));
                parcel2.writeNoException();
                return true;
            case 2:
                String adapterName = a();
                parcel2.writeNoException();
                parcel2.writeString(adapterName);
                return true;
            case 3:
                boolean loading = c();
                parcel2.writeNoException();
                // The boolean from c() is written with zzey.a, and zzxf.c() reads it back with
                // zzey.a(reply).
                zzey.a(parcel2, loading);
                return true;
            case 4:
                String mediationAdapterClassName = b();
                parcel2.writeNoException();
                parcel2.writeString(mediationAdapterClassName);
                return true;
            case 5:
                // The request is read before the int, mirroring zzxf's write order; swapping the
                // order on either side would misread the parcel.
                a(zzey.a(parcel, zzwb.CREATOR), parcel.readInt());
                parcel2.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
