/*
 * Forwards the video controller's twelve calls over a binder, each under its own code from 1 to
 * 12. Every method takes a Parcel from z(). The boolean setter and the callbacks setter write
 * their argument with zzey.a, then pass the parcel on through b(code, data). The eight getters
 * pass through a(code, data) instead, read one value from the reply it returns, and recycle that
 * reply.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for IVideoController; the codes are those of the zzyq stub.
 */
final class zzyr extends zzew implements zzyp {
    zzyr(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.IVideoController");
    }

    @Override
    public final void a() throws RemoteException {
        Parcel data = z();
        // The void calls use b and read no reply, so nothing comes back to the caller.
        b(1, data);
    }

    @Override
    public final void b() throws RemoteException {
        Parcel data = z();
        b(2, data);
    }

    @Override
    public final void a(boolean value) throws RemoteException {
        Parcel data = z();
        zzey.a(data, value);
        b(3, data);
    }

    @Override
    public final boolean c() throws RemoteException {
        Parcel data = z();
        // The result is read before recycle(), since a recycled Parcel may be reused and its
        // contents are no longer valid to read.
        Parcel reply = a(4, data);
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final int d() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(5, data);
        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    @Override
    public final float e() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(6, data);
        // Codes 6, 7 and 10 each return a float read the same way; only the code tells them apart.
        float result = reply.readFloat();
        reply.recycle();
        return result;
    }

    @Override
    public final float f() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(7, data);
        float result = reply.readFloat();
        reply.recycle();
        return result;
    }

    @Override
    public final void a(zzys lifecycleCallbacks) throws RemoteException {
        Parcel data = z();
        zzey.a(data, lifecycleCallbacks);
        b(8, data);
    }

    @Override
    public final zzys g() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(9, data);
        // A null binder in the reply gives a null result, so callers must handle null.
        zzys result = zzyt.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final float h() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(10, data);
        float result = reply.readFloat();
        reply.recycle();
        return result;
    }

    @Override
    public final boolean i() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(11, data);
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean j() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(12, data);
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }
}
