package com.google.android.ads.gms.internal.common;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.internal.ads.zzex;

/**
 * Base of the common service's stubs: the stub base zzex, whose calls go to a().
 */
public class zzb extends zzex {
    protected zzb(String descriptor) {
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
