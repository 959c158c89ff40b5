/*
 * Server base of a binder interface. The constructor attaches the stub under its descriptor, so
 * queryLocalInterface finds it in the same process. Call codes have their interface token checked
 * and then go to dispatchTransaction, which handles nothing unless overridden.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the server stubs: checks the interface token of a call, then hands its code to
 * dispatchTransaction.
 */
public class zzex extends Binder implements IInterface {
    protected zzex(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range go to Binder's own handling, with no token check.
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return dispatchTransaction(code, data, reply, flags);
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
