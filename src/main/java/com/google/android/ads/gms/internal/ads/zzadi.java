/*
 * Binder contract whose single method takes three wrapped objects and an int and returns a raw
 * IBinder; zzadj is its proxy.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public interface zzadi extends IInterface {
   IBinder a(IObjectWrapper first, IObjectWrapper second, IObjectWrapper third, int value) throws RemoteException;
}
