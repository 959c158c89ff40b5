/*
 * Binder stub for IOnCustomTemplateAdLoadedListener: transaction 1 carries one template-ad binder,
 * resolved to a zzadx and passed to the subclass's a(zzadx); the static a(IBinder) gives callers a
 * zzaek, local or through a zzaem proxy.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzael extends zzex implements zzaek {
    public zzael() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IOnCustomTemplateAdLoadedListener");
    }

    /**
     * Null in, null out; otherwise the local object under this descriptor, or a zzaem wrapping the
     * binder.
     */
    public static zzaek a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IOnCustomTemplateAdLoadedListener");
        return (queryLocalInterface instanceof zzaek) ? (zzaek) queryLocalInterface : new zzaem(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int transactionCode, Parcel in, Parcel out, int flags) throws RemoteException {
        // Codes other than 1 return false with nothing read.
        if (transactionCode != 1) {
            return false;
        }
        IBinder readStrongBinder = in.readStrongBinder();
        zzadx nativeCustomTemplateAdClient = null;
        // Same resolution as in zzaei: null stays null, a local zzadx is reused, a remote one
        // becomes a zzadz.
        if (readStrongBinder != null) {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeCustomTemplateAd");
            if (queryLocalInterface instanceof zzadx) {
                nativeCustomTemplateAdClient = (zzadx) queryLocalInterface;
            } else {
                nativeCustomTemplateAdClient = new zzadz(readStrongBinder);
            }
        }
        a(nativeCustomTemplateAdClient);
        // Only reached when a(...) completes without throwing.
        out.writeNoException();
        return true;
    }
}
