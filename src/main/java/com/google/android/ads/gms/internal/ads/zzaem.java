/*
 * Client-side proxy for IOnCustomTemplateAdLoadedListener that sends a(zzadx) as transaction 1.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzaem extends zzew implements zzaek {
    zzaem(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IOnCustomTemplateAdLoadedListener");
    }

    @Override
    public final void a(zzadx nativeCustomTemplateAdClient) throws RemoteException {
        Parcel data = z();
        // The only argument, read back by zzael as one strong binder.
        zzey.a(data, nativeCustomTemplateAdClient);
        b(1, data);
    }
}
