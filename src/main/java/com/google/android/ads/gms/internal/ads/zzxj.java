/*
 * Interface for the IAdLoaderBuilderCreator binder. Its single method takes a wrapper, a string, a
 * zzalg and an int, and returns a raw IBinder.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public interface zzxj extends IInterface {
    IBinder a(IObjectWrapper iObjectWrapper, String str, zzalg adConfig, int i) throws RemoteException;
}
