/*
 * Client-side proxy for IGmsCallbacks. Each of its three methods writes the int code first and
 * then its payload, and sends the parcel through b with transaction code 1, 2 or 3. None of them
 * reads a reply.
 */
package com.google.android.ads.gms.common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzl
extends com.google.android.ads.gms.internal.common.zza
implements IGmsCallbacks {
    zzl(IBinder iBinder) {
        super(iBinder, "com.google.android.ads.gms.common.internal.IGmsCallbacks");
    }

    /**
     * Transaction 1 sends the int, a strong binder and then the bundle; the other two overloads
     * differ only in their payload and transaction code.
     */
    @Override
    public final void a(int code, IBinder iBinder, Bundle bundle) throws RemoteException {
        Parcel parcel = this.s();
        parcel.writeInt(code);
        parcel.writeStrongBinder(iBinder);
        com.google.android.ads.gms.internal.common.zzc.a(parcel, bundle);
        this.b(1, parcel);
    }

    @Override
    public final void a(int code, Bundle bundle) throws RemoteException {
        Parcel parcel = this.s();
        parcel.writeInt(code);
        com.google.android.ads.gms.internal.common.zzc.a(parcel, bundle);
        this.b(2, parcel);
    }

    @Override
    public final void a(int code, IBinder iBinder, zzb zzb) throws RemoteException {
        Parcel parcel = this.s();
        parcel.writeInt(code);
        parcel.writeStrongBinder(iBinder);
        com.google.android.ads.gms.internal.common.zzc.a(parcel, zzb);
        this.b(3, parcel);
    }
}
