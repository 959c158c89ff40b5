/*
 * Sends each INativeContentAdMapper call as one binder transaction, with codes 2 to 20. A method
 * fills a fresh parcel from z and writes its arguments. It then either reads one answer from the
 * reply of a and recycles it, or sends through b and reads nothing. Each IObjectWrapper argument
 * goes in through zzey.a, and binders in answers come back through the matching factory.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.ads.gms.dynamic.IObjectWrapper;
import java.util.List;

/**
 * Proxy for INativeContentAdMapper. No stub of this contract is in the code; the codes follow the
 * interface's order from 2, as the app install mapper's proxy zzalu numbers its own.
 */
final class zzalx extends zzew implements zzalv {
    zzalx(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.mediation.client.INativeContentAdMapper");
    }

    @Override
    public final String a() throws RemoteException {
        Parcel data = z();
        // The answer is read before recycle, because reading after it would use a parcel already
        // given back.
        Parcel reply = a(2, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final void a(IObjectWrapper wrapper) throws RemoteException {
        Parcel data = z();
        // The wrapper is the only argument, and b sends code 3 without reading an answer.
        zzey.a(data, wrapper);
        b(3, data);
    }

    @Override
    public final void a(IObjectWrapper view, IObjectWrapper clickedViews, IObjectWrapper impressionOnlyViews) throws RemoteException {
        Parcel data = z();
        // The three wrappers are written in parameter order, and the stub must read them in the
        // same order to keep them apart.
        zzey.a(data, view);
        zzey.a(data, clickedViews);
        zzey.a(data, impressionOnlyViews);
        b(4, data);
    }

    @Override
    public final List b() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(5, data);
        // zzey.b rebuilds the list that the other side wrote.
        List result = zzey.b(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void b(IObjectWrapper wrapper) throws RemoteException {
        Parcel data = z();
        zzey.a(data, wrapper);
        b(6, data);
    }

    @Override
    public final String c() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(7, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final void c(IObjectWrapper wrapper) throws RemoteException {
        Parcel data = z();
        zzey.a(data, wrapper);
        b(8, data);
    }

    @Override
    public final zzadb d() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(9, data);
        // zzadc.a turns the returned binder into a zzadb.
        zzadb result = zzadc.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final String e() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(10, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final String f() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(11, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final void g() throws RemoteException {
        Parcel data = z();
        // g has no arguments and no answer, so only code 12 is sent.
        b(12, data);
    }

    @Override
    public final boolean h() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(13, data);
        // h and i both read a boolean, and only their codes, 13 and 14, tell them apart.
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean i() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(14, data);
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final Bundle j() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(15, data);
        // Bundle.CREATOR rebuilds the answer as a Bundle.
        Bundle result = zzey.a(reply, Bundle.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper k() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(16, data);
        // k, n and o each answer a wrapper. ObjectWrapper.a unwraps it only when its object comes
        // from this process, and throws IllegalArgumentException otherwise.
        IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final zzyp l() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(17, data);
        // zzyq.a turns the returned binder into a zzyp.
        zzyp result = zzyq.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final zzacx m() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(18, data);
        // Through zzacy.a, no binder gives null, an object of this process is used as it is, and
        // any other binder gets a zzacz proxy.
        zzacx result = zzacy.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper n() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(19, data);
        IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper o() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(20, data);
        IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
