package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub for IAdResponseListener; the codes are those of the zzasv proxy.
 */
public abstract class zzasu extends zzex implements zzast {
    public zzasu() {
        super("com.google.android.ads.gms.ads.internal.request.IAdResponseListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzast a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.request.IAdResponseListener");
        return local instanceof zzast ? (zzast) local : new zzasv(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1: {
                a(zzey.a(data, zzasm.CREATOR));
                reply.writeNoException();
                return true;
            }
            default:
                return false;
        }
    }
}
