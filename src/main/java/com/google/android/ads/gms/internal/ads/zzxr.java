package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub for IAdMetadataListener; the codes are those of the zzxs proxy.
 */
public abstract class zzxr extends zzex implements zzxq {
    public zzxr() {
        super("com.google.android.ads.gms.ads.internal.client.IAdMetadataListener");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzxq a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdMetadataListener");
        return local instanceof zzxq ? (zzxq) local : new zzxs(binder);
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
