package com.google.android.ads.gms.internal.base;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.internal.ads.zzex;

/**
 * Base of the sign-in and service stubs: the stub base zzex, whose calls go to a().
 */
public class zab extends zzex {
    protected zab(String descriptor) {
        super(descriptor);
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return a(code, data, reply, flags);
    }

    protected boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
