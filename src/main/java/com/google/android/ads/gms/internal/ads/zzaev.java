/*
 * Client-side proxy for the IUnconfirmedClickListener descriptor, mapping a(String) to transaction
 * 1 and a() to transaction 2.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzaev extends zzew implements zzaet {
    zzaev(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IUnconfirmedClickListener");
    }

    @Override
    public final void a(String str) throws RemoteException {
        Parcel data = z();
        data.writeString(str);
        // Code 1 carries the string as its only argument.
        b(1, data);
    }

    @Override
    public final void a() throws RemoteException {
        // Code 2 adds no arguments before sending.
        b(2, z());
    }
}
