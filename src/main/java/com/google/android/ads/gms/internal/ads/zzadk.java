/*
 * Binder contract for the INativeAdViewHolderDelegate descriptor with three void calls, two of
 * them taking a wrapper; zzadl serves it and zzadm proxies it.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public interface zzadk extends IInterface {
   void a(IObjectWrapper wrapper) throws RemoteException;

   void a() throws RemoteException;

   void b(IObjectWrapper wrapper) throws RemoteException;
}
