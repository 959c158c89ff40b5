/*
 * Client-side proxy for IOnContentAdLoadedListener that sends a(zzadt) as transaction 1 to the
 * remote binder.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzaeg extends zzew implements zzaee {
    zzaeg(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IOnContentAdLoadedListener");
    }

    @Override
    public final void a(zzadt nativeContentAdClient) throws RemoteException {
        Parcel data = z();
        // Sole argument, read back by zzaef as a single strong binder for code 1.
        zzey.a(data, nativeContentAdClient);
        b(1, data);
    }
}
