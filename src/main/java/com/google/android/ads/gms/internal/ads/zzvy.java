/*
 * Obtains a remote builder for AdLoader through RemoteCreator, which is constructed with the
 * implementing class name. a() wraps the context, asks the zzxj creator for a binder, passing the
 * fixed value 14300000, and turns that binder into a zzxg. It returns null when no binder comes
 * back, and also when a RemoteException or RemoteCreatorException is caught and logged, so callers
 * must handle null.
 */
package com.google.android.ads.gms.internal.ads;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;
import com.google.android.ads.gms.dynamic.ObjectWrapper;
import com.google.android.ads.gms.dynamic.RemoteCreator;

@zzark
public final class zzvy extends RemoteCreator {

    public zzvy() {
        super("com.google.android.ads.gms.ads.AdLoaderBuilderCreatorImpl");
    }

    public final zzxg a(Context context, String adUnitId, zzalg adapter) {
        try {
            IObjectWrapper wrapper = ObjectWrapper.a(context);
            IBinder binder = ((zzxj) a(context)).a(wrapper, adUnitId, adapter, 14300000);
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdLoaderBuilder");
            // A same-process implementation of zzxg is used directly; otherwise the binder is
            // wrapped in the zzxi proxy.
            return local instanceof zzxg ? (zzxg) local : new zzxi(binder);
        } catch (RemoteException | RemoteCreatorException e) {
            zzbbd.c("Could not create remote builder for AdLoader.", e);
            return null;
        }
    }

    @Override
    protected final Object b(IBinder binder) {
        // Null stays null, a same-process zzxj is cast and returned, and any other binder is
        // wrapped in zzxk.
        return binder == null ? null : binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdLoaderBuilderCreator") instanceof zzxj ? (zzxj) binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.client.IAdLoaderBuilderCreator") : new zzxk(binder);
    }
}
