/*
 * Client-side proxy for IOnCustomClickListener that sends a(zzadx, String) as transaction 1.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzaej extends zzew implements zzaeh {
    zzaej(IBinder remote) {
        super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IOnCustomClickListener");
    }

    @Override
    public final void a(zzadx nativeCustomTemplateAdClient, String str) throws RemoteException {
        Parcel data = z();
        zzey.a(data, nativeCustomTemplateAdClient);
        // Written after the template ad so it lines up with the binder-then-string read in zzaei.
        data.writeString(str);
        b(1, data);
    }
}
