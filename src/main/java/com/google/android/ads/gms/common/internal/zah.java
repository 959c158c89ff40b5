/*
 * Client-side proxy for the ISignInButtonCreator binder interface, built around a remote IBinder
 * and that interface's descriptor string.
 */
package com.google.android.ads.gms.common.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;
import com.google.android.ads.gms.internal.base.zac;

public final class zah
extends com.google.android.ads.gms.internal.base.zaa
implements ISignInButtonCreator {
    zah(IBinder iBinder) {
        super(iBinder, "com.google.android.ads.gms.common.internal.ISignInButtonCreator");
    }

    /**
     * Writes the wrapper and then the config into the request and sends it as transaction code 2.
     * The strong binder in the reply becomes an IObjectWrapper, and the reply is recycled before
     * the result is returned.
     */
    @Override
    public final IObjectWrapper a(IObjectWrapper iObjectWrapper, SignInButtonConfig signInButtonConfig) throws RemoteException {
        Parcel parcel = this.a();
        zac.a(parcel, iObjectWrapper);
        zac.a(parcel, signInButtonConfig);
        Parcel reply = this.a(2, parcel);
        IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
