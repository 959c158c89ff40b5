/*
 * Client-side proxy for the IAdLoaderBuilder binder and the sending counterpart of zzxh. Setter
 * methods write their arguments through zzey.a or writeString and pass the parcel with a fixed
 * code to b, without reading a reply. Only a() sends its code, 1, through a(int, Parcel) and reads
 * a binder back. Codes run from 1 to 10 and then 13 and 14, and each must equal the case zzxh uses
 * for the same method.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.ads.formats.PublisherAdViewOptions;

public final class zzxi extends zzew implements zzxg {
    zzxi(IBinder iBinder) {
        super(iBinder, "com.google.android.ads.gms.ads.internal.client.IAdLoaderBuilder");
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final zzxd a() throws RemoteException {
        zzxd adLoaderProxy;
        Parcel data = z();
        Parcel reply = a(1, data);
        IBinder strongBinder = reply.readStrongBinder();
        // A null binder in the reply yields null instead of a proxy.
        if (strongBinder == null) {
            adLoaderProxy = null;
        } else {
            IInterface localInterface = strongBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdLoader");
            // A zzxd living in the same process is returned as it is; otherwise the binder is
            // wrapped in a new zzxf proxy.
            adLoaderProxy = localInterface instanceof zzxd ? (zzxd) localInterface : new zzxf(strongBinder);
        }
        // recycle happens only after readStrongBinder, because the reply must not be read once it
        // is recycled.
        reply.recycle();
        return adLoaderProxy;
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(zzxa adListener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, adListener);
        b(2, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(zzaeb listener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, listener);
        b(3, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(zzaee listener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, listener);
        b(4, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(String str, zzaek customTemplateAdLoadedListener, zzaeh customClickListener) throws RemoteException {
        Parcel data = z();
        // The string goes first, then the two listeners in parameter order, which is the order
        // zzxh's code 5 reads them.
        data.writeString(str);
        zzey.a(data, customTemplateAdLoadedListener);
        zzey.a(data, customClickListener);
        b(5, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(zzacp options) throws RemoteException {
        Parcel data = z();
        zzey.a(data, options);
        b(6, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(zzxz provider) throws RemoteException {
        Parcel data = z();
        zzey.a(data, provider);
        b(7, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(zzaen listener, zzwf customSize) throws RemoteException {
        Parcel data = z();
        zzey.a(data, listener);
        zzey.a(data, customSize);
        b(8, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(PublisherAdViewOptions publisherAdViewOptions) throws RemoteException {
        Parcel data = z();
        zzey.a(data, publisherAdViewOptions);
        b(9, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(zzaeq listener) throws RemoteException {
        Parcel data = z();
        zzey.a(data, listener);
        b(10, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(zzafz videoOptions) throws RemoteException {
        Parcel data = z();
        zzey.a(data, videoOptions);
        b(13, data);
    }

    @Override // com.google.android.ads.gms.internal.ads.zzxg
    public final void a(zzagf instreamAdLoadCallback) throws RemoteException {
        Parcel data = z();
        zzey.a(data, instreamAdLoadCallback);
        b(14, data);
    }
}
