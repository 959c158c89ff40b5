/*
 * Each IAdManager call becomes one transaction: the method starts from the parcel z() returns,
 * writes its arguments in parameter order and passes the parcel on with the call's code. Calls
 * with a result use a(code, data), read the value from the returned reply and then recycle it.
 * Calls with none use b(code, data) and read no reply. Codes run from 1 to 38 but skip 16, 17, 27
 * and 28, and each must match the stub's case for the same call.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.ads.gms.dynamic.IObjectWrapper;

/**
 * Proxy for IAdManager; the codes are those of the zzxm stub.
 */
final class zzxn extends zzew implements zzxl {
    zzxn(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.client.IAdManager");
    }

    @Override
    public final IObjectWrapper k() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(1, data);
        // The reply's binder goes to IObjectWrapper.Stub.a, and the result is read before recycle
        // because a recycled parcel may be handed out again.
        IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void j() throws RemoteException {
        Parcel data = z();
        // Void calls pass the parcel to b and never receive a reply to read or recycle here.
        b(2, data);
    }

    @Override
    public final boolean m() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(3, data);
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean b(zzwb adRequestParcel) throws RemoteException {
        Parcel data = z();
        // The request is written as a zzwb; on the receiving side zzwd rebuilds it, keeping its
        // fields 1 to 21.
        zzey.a(data, adRequestParcel);
        Parcel reply = a(4, data);
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void o() throws RemoteException {
        Parcel data = z();
        b(5, data);
    }

    @Override
    public final void p() throws RemoteException {
        Parcel data = z();
        b(6, data);
    }

    @Override
    public final void a(zzxa adListener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, adListener);
        b(7, data);
    }

    @Override
    public final void a(zzxt appEventListener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, appEventListener);
        b(8, data);
    }

    @Override
    public final void H() throws RemoteException {
        Parcel data = z();
        b(9, data);
    }

    @Override
    public final void r() throws RemoteException {
        Parcel data = z();
        b(10, data);
    }

    @Override
    public final void n() throws RemoteException {
        Parcel data = z();
        b(11, data);
    }

    @Override
    public final zzwf l() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(12, data);
        // The size comes back through zzwf.CREATOR, which skips every field, so the returned
        // object holds no size values here.
        zzwf result = zzey.a(reply, zzwf.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void a(zzwf adSizeParcel) throws RemoteException {
        Parcel data = z();
        zzey.a(data, adSizeParcel);
        b(13, data);
    }

    @Override
    public final void a(zzaow rewardedVideoAdListener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, rewardedVideoAdListener);
        b(14, data);
    }

    @Override
    public final void a(zzapc rewardedVideoAdWrapper, String str) throws RemoteException {
        Parcel data = z();
        // The wrapper is written before the string, and the receiver must read them in the same
        // order.
        zzey.a(data, rewardedVideoAdWrapper);
        data.writeString(str);
        b(15, data);
    }

    @Override
    public final String a() throws RemoteException {
        Parcel data = z();
        // Code 18 takes no arguments and returns a string, which readString gives as null if the
        // other side wrote null.
        Parcel reply = a(18, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final void a(zzabg inAppPurchaseListener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, inAppPurchaseListener);
        b(19, data);
    }

    @Override
    public final void a(zzwx adClickListener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, adClickListener);
        b(20, data);
    }

    @Override
    public final void a(zzxz correlationIdProvider) throws RemoteException {
        Parcel data = z();
        zzey.a(data, correlationIdProvider);
        b(21, data);
    }

    @Override
    public final void b(boolean enabled) throws RemoteException {
        Parcel data = z();
        // Code 22 and code 34 (c) both carry a single boolean, so only the code tells them apart.
        zzey.a(data, enabled);
        b(22, data);
    }

    @Override
    public final boolean s() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(23, data);
        boolean result = zzey.a(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void a(zzavb playStorePurchaseListener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, playStorePurchaseListener);
        b(24, data);
    }

    @Override
    public final void a(String str) throws RemoteException {
        Parcel data = z();
        data.writeString(str);
        b(25, data);
    }

    @Override
    public final zzyp t() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(26, data);
        // zzyq.a gives null for a null binder, the local object for one in this process, and
        // otherwise a zzyr proxy.
        zzyp result = zzyq.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void a(zzzw safeBrowsingConfigParcel) throws RemoteException {
        Parcel data = z();
        zzey.a(data, safeBrowsingConfigParcel);
        b(29, data);
    }

    @Override
    public final void a(zzyv adWebViewParcel) throws RemoteException {
        Parcel data = z();
        zzey.a(data, adWebViewParcel);
        b(30, data);
    }

    @Override
    public final String D() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(31, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final zzxt E() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(32, data);
        // The same rule applies through zzxu.a: null stays null, otherwise the result is a local
        // zzxt or a zzxv proxy with no calls of its own.
        zzxt result = zzxu.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final zzxa F() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(33, data);
        // Through zzxb.a the listener comes back as null, as itself if it lives in this process,
        // or as a zzxc proxy.
        zzxa result = zzxb.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void c(boolean enabled) throws RemoteException {
        Parcel data = z();
        zzey.a(data, enabled);
        b(34, data);
    }

    @Override
    public final String aJ_() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(35, data);
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final void a(zzxq adMetadataListener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, adMetadataListener);
        b(36, data);
    }

    @Override
    public final Bundle q() throws RemoteException {
        Parcel data = z();
        Parcel reply = a(37, data);
        // The Bundle is read with Bundle.CREATOR before the reply is recycled.
        Bundle result = zzey.a(reply, Bundle.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void b(String str) throws RemoteException {
        Parcel data = z();
        // Codes 25 and 38 each send one string and read no reply, so only the code tells them
        // apart.
        data.writeString(str);
        b(38, data);
    }
}
