/*
 * Binder stub for IOnUnifiedNativeAdLoadedListener: transaction 1 carries one ad binder, resolved
 * to a zzaew and handed to the subclass's a(zzaew); the static a(IBinder) yields a zzaeq, local or
 * through a zzaes proxy.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzaer extends zzex implements zzaeq {
    public zzaer() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IOnUnifiedNativeAdLoadedListener");
    }

    /**
     * Null binder gives null; otherwise the local object under this descriptor or a zzaes around
     * the binder.
     */
    public static zzaeq a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IOnUnifiedNativeAdLoadedListener");
        return (queryLocalInterface instanceof zzaeq) ? (zzaeq) queryLocalInterface : new zzaes(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int transactionCode, Parcel in, Parcel out, int flags) throws RemoteException {
        // Codes other than 1 return false without reading.
        if (transactionCode != 1) {
            return false;
        }
        IBinder readStrongBinder = in.readStrongBinder();
        zzaew unifiedNativeAd = null;
        // A null binder stays null; a same-process zzaew is reused and a remote one is wrapped in
        // zzaey.
        if (readStrongBinder != null) {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAd");
            if (queryLocalInterface instanceof zzaew) {
                unifiedNativeAd = (zzaew) queryLocalInterface;
            } else {
                unifiedNativeAd = new zzaey(readStrongBinder);
            }
        }
        a(unifiedNativeAd);
        // Reached only after the callback returns normally.
        out.writeNoException();
        return true;
    }
}
