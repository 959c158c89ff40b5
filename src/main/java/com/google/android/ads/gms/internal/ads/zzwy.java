package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub for IAdClickListener; the codes are those of the zzwz proxy.
 */
public abstract class zzwy extends zzex implements zzwx {
    public zzwy() {
        super("com.google.android.ads.gms.ads.internal.client.IAdClickListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzwx a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdClickListener");
        return local instanceof zzwx ? (zzwx) local : new zzwz(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1: {
                a();
                reply.writeNoException();
                return true;
            }
            default:
                return false;
        }
    }
}
