/*
 * Obtains a remote AdManager through RemoteCreator, which is constructed with the implementing
 * class name. a() passes the wrapped context, adSize, adUnitId, adapter, the fixed value 14300000
 * and type to the zzxo creator. It returns null when the binder is null, and also when a
 * RemoteException or RemoteCreatorException is caught and logged.
 */
package com.google.android.ads.gms.internal.ads;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.common.util.VisibleForTesting;
import com.google.android.ads.gms.dynamic.IObjectWrapper;
import com.google.android.ads.gms.dynamic.ObjectWrapper;
import com.google.android.ads.gms.dynamic.RemoteCreator;

@zzark
public final class zzvz extends RemoteCreator {
    @VisibleForTesting
    public zzvz() {
        super("com.google.android.ads.gms.ads.AdManagerCreatorImpl");
    }

    public final zzxl a(Context context, zzwf adSize, String adUnitId, zzalg adapter, int type) {
        try {
            IObjectWrapper wrapper = ObjectWrapper.a(context);
            IBinder binder = ((zzxo) a(context)).a(wrapper, adSize, adUnitId, adapter, 14300000, type);
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdManager");
            // A same-process zzxl is used as is; any other binder goes through the zzxn proxy.
            return local instanceof zzxl ? (zzxl) local : new zzxn(binder);
        } catch (RemoteException | RemoteCreatorException e) {
            zzbbd.a("Could not create remote AdManager.", e);
            return null;
        }
    }

    @Override
    protected final Object b(IBinder binder) {
        // Null stays null, a same-process zzxo is cast and returned, and anything else is wrapped
        // in the zzxp proxy.
        return binder == null ? null : (binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdManagerCreator") instanceof zzxo ? (zzxo) binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdManagerCreator") : new zzxp(binder));
    }
}
