/*
 * Client-side proxy for ICertData that sends transaction codes 1 and 2, the same codes the
 * dispatcher in zzj handles.
 */
package com.google.android.ads.gms.common.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;
import com.google.android.ads.gms.internal.common.zza;

public final class zzk
extends zza
implements zzi {
    zzk(IBinder iBinder) {
        super(iBinder, "com.google.android.ads.gms.common.internal.ICertData");
    }

    /**
     * Reads the strong binder from the reply to code 1 as an IObjectWrapper and recycles the reply
     * before returning.
     */
    @Override
    public final IObjectWrapper a() throws RemoteException {
        Parcel parcel = this.s();
        parcel = this.a(1, parcel);
        IObjectWrapper iObjectWrapper = IObjectWrapper.Stub.a(parcel.readStrongBinder());
        parcel.recycle();
        return iObjectWrapper;
    }

    /**
     * Reads a single int from the reply to code 2, then recycles the reply.
     */
    @Override
    public final int b() throws RemoteException {
        Parcel parcel = this.a(2, this.s());
        int value = parcel.readInt();
        parcel.recycle();
        return value;
    }
}
