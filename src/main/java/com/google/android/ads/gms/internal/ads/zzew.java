package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the client proxies: z() starts a request with the interface token, a() sends it and
 * returns the reply, b() sends it and only checks the reply, c() sends it one-way.
 */
public class zzew implements IInterface {
    private final IBinder a;
    private final String b;

    protected zzew(IBinder remote, String descriptor) {
        this.a = remote;
        this.b = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return a;
    }

    protected final Parcel z() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(b);
        return data;
    }

    protected final Parcel a(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            a.transact(code, data, reply, 0);
            reply.readException();
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected final void b(int code, Parcel data) throws RemoteException {
        a(code, data).recycle();
    }

    protected final void c(int code, Parcel data) throws RemoteException {
        try {
            a.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
