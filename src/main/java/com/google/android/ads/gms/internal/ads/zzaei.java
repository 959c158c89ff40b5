/*
 * Binder stub for IOnCustomClickListener: transaction 1 carries a template-ad binder followed by a
 * string, and both go to the subclass's a(zzadx, String); the static a(IBinder) turns a raw binder
 * into a zzaeh, local or via a zzaej proxy.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzaei extends zzex implements zzaeh {
    public zzaei() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IOnCustomClickListener");
    }

    /**
     * Returns null for a null binder, the local zzaeh when one is registered under this
     * descriptor, else a new zzaej.
     */
    public static zzaeh a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IOnCustomClickListener");
        return (queryLocalInterface instanceof zzaeh) ? (zzaeh) queryLocalInterface : new zzaej(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int transactionCode, Parcel in, Parcel out, int flags) throws RemoteException {
        // Only code 1 is handled; others return false.
        if (transactionCode != 1) {
            return false;
        }
        // The binder must be read before the string, matching the order zzaej writes them;
        // swapping either side would misread the parcel.
        IBinder readStrongBinder = in.readStrongBinder();
        zzadx nativeCustomTemplateAdClient = null;
        if (readStrongBinder != null) {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeCustomTemplateAd");
            if (queryLocalInterface instanceof zzadx) {
                nativeCustomTemplateAdClient = (zzadx) queryLocalInterface;
            } else {
                nativeCustomTemplateAdClient = new zzadz(readStrongBinder);
            }
        }
        // readString runs after the binder has been consumed and may yield null if null was
        // written.
        a(nativeCustomTemplateAdClient, in.readString());
        out.writeNoException();
        return true;
    }
}
