/*
 * A single call that returns an ad manager as a raw binder; zzxp writes its six arguments in
 * parameter order under code 1.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.google.android.ads.gms.dynamic.IObjectWrapper;

/**
 * The calls of IAdManagerCreator.
 */
public interface zzxo extends IInterface {
    IBinder a(IObjectWrapper context, zzwf adSize, String adUnitId, zzalg adapter, int clientVersion, int type) throws RemoteException;
}
