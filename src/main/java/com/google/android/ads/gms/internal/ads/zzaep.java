/*
 * Client-side proxy for IOnPublisherAdViewLoadedListener that sends a(zzxl, IObjectWrapper) as
 * transaction 1.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public final class zzaep extends zzew implements zzaen {
    zzaep(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IOnPublisherAdViewLoadedListener");
    }

    @Override
    public final void a(zzxl adManager, IObjectWrapper wrapper) throws RemoteException {
        Parcel data = z();
        // adManager must precede wrapper, since zzaeo reads the first binder as the zzxl and the
        // second as the wrapper.
        zzey.a(data, adManager);
        zzey.a(data, wrapper);
        b(1, data);
    }
}
