/*
 * Binder stub for IOnContentAdLoadedListener: transaction 1 carries one ad binder, resolved to a
 * zzadt and passed to the subclass's a(zzadt); the static a(IBinder) converts a raw binder into a
 * zzaee.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzaef extends zzex implements zzaee {
    public zzaef() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IOnContentAdLoadedListener");
    }

    /**
     * Null gives null; a same-process object is returned as itself, anything else gets a zzaeg
     * proxy.
     */
    public static zzaee a(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IOnContentAdLoadedListener");
        return (queryLocalInterface instanceof zzaee) ? (zzaee) queryLocalInterface : new zzaeg(binder);
    }

    @Override
    protected final boolean dispatchTransaction(int transactionCode, Parcel in, Parcel out, int flags) throws RemoteException {
        // Any code other than 1 returns false and leaves both parcels unread.
        if (transactionCode != 1) {
            return false;
        }
        IBinder readStrongBinder = in.readStrongBinder();
        zzadt nativeContentAdClient = null;
        // A null binder stays null; a local zzadt is reused and a remote one is wrapped in zzadv.
        if (readStrongBinder != null) {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeContentAd");
            if (queryLocalInterface instanceof zzadt) {
                nativeContentAdClient = (zzadt) queryLocalInterface;
            } else {
                nativeContentAdClient = new zzadv(readStrongBinder);
            }
        }
        a(nativeContentAdClient);
        // Written only after the callback returns, so its exceptions propagate instead of a
        // success reply.
        out.writeNoException();
        return true;
    }
}
