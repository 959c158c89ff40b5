/*
 * Receiving side of the IAdLoaderBuilder binder. dispatchTransaction reads the arguments for codes
 * 1 to 10, 13 and 14 from parcel, calls the matching abstract zzxg method, and writes the
 * no-exception header to parcel2. Any other code returns false without touching parcel2. Binder
 * arguments become typed objects in one of two ways: inline for codes 2 and 7, or through helper
 * a(IBinder) calls on zzaec and similar classes.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.ads.formats.PublisherAdViewOptions;

public abstract class zzxh extends zzex implements zzxg {
    public zzxh() {
        super("com.google.android.ads.gms.ads.internal.client.IAdLoaderBuilder");
    }

    @Override // com.google.android.ads.gms.internal.ads.zzex
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        zzxa adListenerProxy;
        // Initialized to null so that code 7 passes null on when no binder arrives;
        // adListenerProxy needs no default because both branches of code 2 assign it.
        zzxz correlationIdProviderProxy = null;
        switch (i) {
            case 1:
                zzxd adLoader = a();
                parcel2.writeNoException();
                // The loader object is written after the header, and zzxi.a() reads this reply
                // with readStrongBinder.
                zzey.a(parcel2, adLoader);
                return true;
            case 2:
                IBinder strongBinder = parcel.readStrongBinder();
                if (strongBinder == null) {
                    adListenerProxy = null;
                } else {
                    IInterface localInterface = strongBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdListener");
                    // queryLocalInterface returns the caller's own zzxa object when both ends
                    // share a process, so no marshalling is needed; otherwise the binder is
                    // wrapped in a new zzxc proxy.
                    adListenerProxy = localInterface instanceof zzxa ? (zzxa) localInterface : new zzxc(strongBinder);
                }
                a(adListenerProxy);
                parcel2.writeNoException();
                return true;
            case 3:
                a(zzaec.a(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            case 4:
                a(zzaef.a(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            case 5:
                // Java evaluates arguments left to right, so the string is read first, then the
                // zzael binder, then the zzaei binder; this is the order zzxi writes them for code
                // 5.
                a(parcel.readString(), zzael.a(parcel.readStrongBinder()), zzaei.a(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            case 6:
                a(zzey.a(parcel, zzacp.CREATOR));
                parcel2.writeNoException();
                return true;
            case 7:
                IBinder strongBinder2 = parcel.readStrongBinder();
                if (strongBinder2 != null) {
                    IInterface localInterface2 = strongBinder2.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.ICorrelationIdProvider");
                    if (localInterface2 instanceof zzxz) {
                        correlationIdProviderProxy = (zzxz) localInterface2;
                    } else {
                        correlationIdProviderProxy = new zzyb(strongBinder2);
                    }
                }
                a(correlationIdProviderProxy);
                parcel2.writeNoException();
                return true;
            case 8:
                // The binder is read before the zzwf parcelable, which matches zzxi's write order
                // for code 8.
                a(zzaeo.a(parcel.readStrongBinder()), zzey.a(parcel, zzwf.CREATOR));
                parcel2.writeNoException();
                return true;
            case 9:
                a(zzey.a(parcel, PublisherAdViewOptions.CREATOR));
                parcel2.writeNoException();
                return true;
            case 10:
                a(zzaer.a(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            case 13:
                a(zzey.a(parcel, zzafz.CREATOR));
                parcel2.writeNoException();
                return true;
            case 14:
                a(zzagg.a(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
