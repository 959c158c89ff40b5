/*
 * Client-side proxy that forwards seven calls with no result across a binder whose descriptor is
 * the IAdListener string. Each method builds its data parcel through z(), appends any argument,
 * and passes it to b with a fixed transaction code from 1 to 7, without reading anything back.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzxc extends zzew implements zzxa {
    /**
     * Package-private. In the shown code it is built by zzxh and zzxm when a received binder has
     * no local zzxa for the IAdListener descriptor.
     */
    zzxc(IBinder iBinder) {
        super(iBinder, "com.google.android.ads.gms.ads.internal.client.IAdListener");
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxa
    public final void a() throws RemoteException {
        Parcel data = z();
        b(1, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxa
    public final void a(int i) throws RemoteException {
        Parcel data = z();
        data.writeInt(i);
        b(2, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxa
    public final void b() throws RemoteException {
        Parcel data = z();
        b(3, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxa
    public final void c() throws RemoteException {
        Parcel data = z();
        b(4, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxa
    public final void d() throws RemoteException {
        Parcel data = z();
        b(5, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxa
    public final void f() throws RemoteException {
        Parcel data = z();
        b(6, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxa
    public final void e() throws RemoteException {
        Parcel data = z();
        b(7, data);
    }
}
