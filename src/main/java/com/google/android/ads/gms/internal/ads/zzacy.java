package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;

/**
 * Binder stub for IAttributionInfo; the codes are those of the zzacz proxy.
 */
public abstract class zzacy extends zzex implements zzacx {
    public zzacy() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IAttributionInfo");
    }

    /** A null binder gives null; an object of this process is used as it is, else a proxy. */
    public static zzacx a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IAttributionInfo");
        return local instanceof zzacx ? (zzacx) local : new zzacz(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 2: {
                String result = a();
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case 3: {
                List result = b();
                reply.writeNoException();
                reply.writeList(result);
                return true;
            }
            default:
                return false;
        }
    }
}
