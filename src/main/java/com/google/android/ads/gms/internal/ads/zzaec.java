/*
 * Binder stub that receives the IOnAppInstallAdLoadedListener callback: transaction 1 carries one
 * ad binder, which is resolved to a zzadp and handed to the subclass's a(zzadp); the static
 * a(IBinder) does the reverse lookup for callers holding a raw binder.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzaec extends zzex implements zzaeb {
    public zzaec() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IOnAppInstallAdLoadedListener");
    }

    /**
     * Null in gives null out; a binder whose object lives in this process is returned as its own
     * zzaeb, and any other is wrapped in a zzaed proxy.
     */
    public static zzaeb a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IOnAppInstallAdLoadedListener");
        return (queryLocalInterface instanceof zzaeb) ? (zzaeb) queryLocalInterface : new zzaed(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int transactionCode, Parcel in, Parcel out, int flags) throws RemoteException {
        // Only code 1 is handled; every other code returns false without reading the parcel.
        if (transactionCode != 1) {
            return false;
        }
        IBinder readStrongBinder = in.readStrongBinder();
        zzadp nativeAppInstallAd2 = null;
        // A null ad binder is passed on as null; otherwise a local zzadp is used directly and a
        // remote one gets a zzadr proxy.
        if (readStrongBinder != null) {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeAppInstallAd");
            if (queryLocalInterface instanceof zzadp) {
                nativeAppInstallAd2 = (zzadp) queryLocalInterface;
            } else {
                nativeAppInstallAd2 = new zzadr(readStrongBinder);
            }
        }
        a(nativeAppInstallAd2);
        // Reached only after a(...) returns, so an exception from the callback escapes before any
        // reply is written.
        out.writeNoException();
        return true;
    }
}
