/*
 * Binder stub for IOnPublisherAdViewLoadedListener: transaction 1 carries two binders that become
 * a zzxl and an IObjectWrapper for the subclass's a(...); the static a(IBinder) returns null, the
 * local zzaen or a zzaep proxy.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public abstract class zzaeo extends zzex implements zzaen {
    public zzaeo() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IOnPublisherAdViewLoadedListener");
    }

    public static zzaen a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IOnPublisherAdViewLoadedListener");
        return (queryLocalInterface instanceof zzaen) ? (zzaen) queryLocalInterface : new zzaep(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int transactionCode, Parcel in, Parcel out, int flags) throws RemoteException {
        // Any other code returns false.
        if (transactionCode != 1) {
            return false;
        }
        // Java evaluates arguments left to right, so the first readStrongBinder feeds zzxm.a and
        // the second IObjectWrapper.Stub.a, matching zzaep's write order; conversion is left to
        // those two helpers instead of being done inline.
        a(zzxm.a(in.readStrongBinder()), IObjectWrapper.Stub.a(in.readStrongBinder()));
        out.writeNoException();
        return true;
    }
}
