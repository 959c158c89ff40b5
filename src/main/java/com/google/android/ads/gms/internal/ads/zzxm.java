/*
 * Receiving side of the IAdManager binder, together with a static factory that turns a raw binder
 * into a zzxl. dispatchTransaction switches on the code and reads any arguments from parcel in
 * order. It then calls the matching abstract zzxl method and writes the no-exception header,
 * followed by the result for getters, to parcel2. Any code without a case, such as 16 or 27,
 * returns false.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public abstract class zzxm extends zzex implements zzxl {
    /**
     * Returns null for a null binder. When queryLocalInterface finds a zzxl in the same process,
     * it returns that object; otherwise it returns a new zzxn around the binder.
     */
    public static zzxl a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdManager");
        if (localInterface instanceof zzxl) {
            return (zzxl) localInterface;
        }
        return new zzxn(iBinder);
    }

    public zzxm() {
        super("com.google.android.ads.gms.ads.internal.client.IAdManager");
    }

    @Override // com.google.android.ads.gms.internal.ads.zzex
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // The three locals set to null here keep that value when their case receives no binder;
        // appEventListenerProxy and adListenerProxy2 are assigned on both branches, so they need
        // no initializer.
        zzxt appEventListenerProxy;
        zzxa adListenerProxy2;
        zzxz correlationIdProviderProxy = null;
        zzwx adClickListenerProxy = null;
        zzxq adMetadataListenerProxy2 = null;
        switch (i) {
            case 1:
                // As in every getter case below, the result is written only after the no-exception
                // header.
                IObjectWrapper adViewWrapper = k();
                parcel2.writeNoException();
                zzey.a(parcel2, adViewWrapper);
                return true;
            case 2:
                j();
                parcel2.writeNoException();
                return true;
            case 3:
                boolean loading = m();
                parcel2.writeNoException();
                zzey.a(parcel2, loading);
                return true;
            case 4:
                // Code 4 both reads an argument and returns a value: the zzwb request is read and
                // passed to b, and its boolean result follows the header.
                boolean loaded = b(zzey.a(parcel, zzwb.CREATOR));
                parcel2.writeNoException();
                zzey.a(parcel2, loaded);
                return true;
            case 5:
                o();
                parcel2.writeNoException();
                return true;
            case 6:
                p();
                parcel2.writeNoException();
                return true;
            case 7:
                IBinder strongBinder = parcel.readStrongBinder();
                if (strongBinder == null) {
                    adListenerProxy2 = null;
                } else {
                    IInterface localInterface = strongBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdListener");
                    // This follows the same lookup as cases 8, 20, 21 and 36: a zzxa in the same
                    // process is used directly, otherwise a new zzxc proxy wraps the binder.
                    adListenerProxy2 = localInterface instanceof zzxa ? (zzxa) localInterface : new zzxc(strongBinder);
                }
                a(adListenerProxy2);
                parcel2.writeNoException();
                return true;
            case 8:
                IBinder strongBinder2 = parcel.readStrongBinder();
                if (strongBinder2 == null) {
                    appEventListenerProxy = null;
                } else {
                    IInterface localInterface2 = strongBinder2.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAppEventListener");
                    // zzxv is the proxy type used when no local zzxt is registered for the
                    // IAppEventListener descriptor.
                    appEventListenerProxy = localInterface2 instanceof zzxt ? (zzxt) localInterface2 : new zzxv(strongBinder2);
                }
                a(appEventListenerProxy);
                parcel2.writeNoException();
                return true;
            case 9:
                H();
                parcel2.writeNoException();
                return true;
            case 10:
                r();
                parcel2.writeNoException();
                return true;
            case 11:
                n();
                parcel2.writeNoException();
                return true;
            case 12:
                zzwf adSize = l();
                parcel2.writeNoException();
                // Code 12 writes its zzwf result with zzey.b rather than zzey.a, and code 37 does
                // the same for its Bundle.
                zzey.b(parcel2, adSize);
                return true;
            case 13:
                a(zzey.a(parcel, zzwf.CREATOR));
                parcel2.writeNoException();
                return true;
            case 14:
                // Cases 14, 15, 19 and 24 leave the conversion of the raw binder to helper
                // a(IBinder) methods on zzaox, zzapd, zzabh and zzavc, instead of querying the
                // local interface here.
                a(zzaox.a(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            case 15:
                // The binder is read before the string because argument expressions are evaluated
                // left to right, so the sender must write them in that order.
                a(zzapd.a(parcel.readStrongBinder()), parcel.readString());
                parcel2.writeNoException();
                return true;
            case 18:
                String adUnitId = a();
                parcel2.writeNoException();
                parcel2.writeString(adUnitId);
                return true;
            case 19:
                a(zzabh.a(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            case 20:
                IBinder strongBinder3 = parcel.readStrongBinder();
                if (strongBinder3 == null) {
                    adClickListenerProxy = null;
                } else {
                    IInterface localInterface3 = strongBinder3.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdClickListener");
                    adClickListenerProxy = localInterface3 instanceof zzwx ? (zzwx) localInterface3 : new zzwz(strongBinder3);
                }
                a(adClickListenerProxy);
                parcel2.writeNoException();
                return true;
            case 21:
                IBinder strongBinder4 = parcel.readStrongBinder();
                // Codes 21 and 36 assign their proxy only when a binder arrives; with none, the
                // null from the declaration is passed to a.
                if (strongBinder4 != null) {
                    IInterface localInterface4 = strongBinder4.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.ICorrelationIdProvider");
                    if (localInterface4 instanceof zzxz) {
                        correlationIdProviderProxy = (zzxz) localInterface4;
                    } else {
                        correlationIdProviderProxy = new zzyb(strongBinder4);
                    }
                }
                a(correlationIdProviderProxy);
                parcel2.writeNoException();
                return true;
            case 22:
                // Codes 22 and 34 each read one boolean with zzey.a(parcel) and differ only in the
                // setter that receives it: b for 22 and c for 34.
                b(zzey.a(parcel));
                parcel2.writeNoException();
                return true;
            case 23:
                boolean ready = s();
                parcel2.writeNoException();
                zzey.a(parcel2, ready);
                return true;
            case 24:
                a(zzavc.a(parcel.readStrongBinder()));
                parcel2.writeNoException();
                return true;
            case 25:
                a(parcel.readString());
                parcel2.writeNoException();
                return true;
            case 26:
                zzyp videoController = t();
                parcel2.writeNoException();
                zzey.a(parcel2, videoController);
                return true;
            case 29:
                // Codes 29 and 30 each read one parcelable through its CREATOR, zzzw and zzyv
                // respectively, and pass it to the matching a overload.
                a(zzey.a(parcel, zzzw.CREATOR));
                parcel2.writeNoException();
                return true;
            case 30:
                a(zzey.a(parcel, zzyv.CREATOR));
                parcel2.writeNoException();
                return true;
            case 31:
                String mediationAdapterClassName = D();
                parcel2.writeNoException();
                parcel2.writeString(mediationAdapterClassName);
                return true;
            case 32:
                zzxt appEventListener = E();
                parcel2.writeNoException();
                zzey.a(parcel2, appEventListener);
                return true;
            case 33:
                zzxa adListener = F();
                // Codes 31 to 33 return the values of D(), E() and F(): the string through
                // writeString and the two listeners through zzey.a.
                parcel2.writeNoException();
                zzey.a(parcel2, adListener);
                return true;
            case 34:
                c(zzey.a(parcel));
                parcel2.writeNoException();
                return true;
            case 35:
                String versionString = aJ_();
                parcel2.writeNoException();
                parcel2.writeString(versionString);
                return true;
            case 36:
                IBinder strongBinder5 = parcel.readStrongBinder();
                if (strongBinder5 != null) {
                    IInterface localInterface5 = strongBinder5.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdMetadataListener");
                    adMetadataListenerProxy2 = localInterface5 instanceof zzxq ? (zzxq) localInterface5 : new zzxs(strongBinder5);
                }
                a(adMetadataListenerProxy2);
                parcel2.writeNoException();
                return true;
            case 37:
                Bundle adMetadata = q();
                parcel2.writeNoException();
                zzey.b(parcel2, adMetadata);
                return true;
            case 38:
                // Code 38 passes its string to b(String), while code 25 sends its string to the
                // a(String) overload.
                b(parcel.readString());
                parcel2.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
