/*
 * Turns each IUnifiedNativeAd call into one binder transaction. A method fills a fresh data parcel
 * from z and sends it under its own code. For calls with an answer, it reads that answer from the
 * reply and recycles the reply before returning. Calls with no answer go through b and read
 * nothing back. The codes run from 2 to 28, one for each method, and it is the codes, not the
 * method names, that must agree with the stub.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.ads.gms.dynamic.IObjectWrapper;
import java.util.List;

/**
 * Proxy for IUnifiedNativeAd; the codes are those of the zzaex stub.
 */
final class zzaey extends zzew implements zzaew {
    zzaey(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAd");
    }

    @Override
    public final String e() throws RemoteException {
        Parcel data = z();
        // The call is sent and this waits for the reply. The string is read before recycle,
        // because a recycled parcel must not be read again.
        Parcel reply = a(2, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final List f() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(3, data);
        // zzey.b rebuilds the list that the other side wrote into the reply.
        List result = zzey.b(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final String i() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(4, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final zzadb j() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(5, data);
        // The reply carries a binder, which zzadc.a turns into a zzadb.
        zzadb result = zzadc.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final String k() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(6, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final String l() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(7, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final double m() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(8, data);
        // One double is read, so the reading order must match what the stub writes for code 8.
        double result = reply.readDouble();
        reply.recycle();
        return result;
    }

    @Override
    public final String n() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(9, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final String o() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(10, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final zzyp p() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(11, data);
        zzyp result = zzyq.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final String s() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(12, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final void v() throws RemoteException {
        Parcel data = z();
        // Code 13 goes through b, which reads no answer, so v returns nothing.
        b(13, data);
    }

    @Override
    public final zzacx u() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(14, data);
        // Through zzacy.a, a reply without a binder makes u return null rather than a proxy.
        zzacx result = zzacy.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void a(Bundle bundle) throws RemoteException {
        Parcel data = z();
        // The bundle is the call's only argument, written by zzey.a into the data parcel before
        // the call is sent.
        zzey.a(data, bundle);
        b(15, data);
    }

    @Override
    public final boolean b(Bundle bundle) throws RemoteException {
        Parcel data = z();
        zzey.a(data, bundle);
        Parcel reply = a(16, data);
        // The same bundle argument as in a(Bundle) and c(Bundle) goes in, but under code 16, and
        // zzey.a(reply) reads the answer back as a boolean.
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void c(Bundle bundle) throws RemoteException {
        Parcel data = z();
        zzey.a(data, bundle);
        b(17, data);
    }

    @Override
    public final IObjectWrapper q() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(18, data);
        // ObjectWrapper.a can unwrap this wrapper only if its object lives in this process. A
        // wrapper from another process makes it throw IllegalArgumentException.
        IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper r() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(19, data);
        IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final Bundle t() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(20, data);
        // zzey.a with Bundle.CREATOR rebuilds the answer as a Bundle.
        Bundle result = zzey.a(reply, Bundle.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void a(zzaet listener) throws RemoteException {
        Parcel data = z();
        // The listener is the only argument, and no answer is read.
        zzey.a(data, listener);
        b(21, data);
    }

    @Override
    public final void y() throws RemoteException {
        Parcel data = z();
        b(22, data);
    }

    @Override
    public final List g() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(23, data);
        List result = zzey.b(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean h() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(24, data);
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void a(zzyl listener) throws RemoteException {
        Parcel data = z();
        // This has the same shape as code 21, and codes 25 and 26 differ only in the listener type
        // they carry.
        zzey.a(data, listener);
        b(25, data);
    }

    @Override
    public final void a(zzyh listener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, listener);
        b(26, data);
    }

    /**
     * Codes 22, 27 and 28 carry no arguments and no answer, so only the code tells them apart.
     */
    @Override
    public final void w() throws RemoteException {
        Parcel data = z();
        b(27, data);
    }

    @Override
    public final void x() throws RemoteException {
        Parcel data = z();
        b(28, data);
    }
}
