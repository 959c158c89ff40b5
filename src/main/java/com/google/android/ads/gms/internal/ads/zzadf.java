/*
 * Binder contract for the INativeAdViewDelegate descriptor, served by subclasses of zzadg and
 * called across processes through zzadh. Four of its six methods take an IObjectWrapper and one
 * returns one.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public interface zzadf extends IInterface {
   void a(String name, IObjectWrapper wrapper) throws RemoteException;

   IObjectWrapper a(String name) throws RemoteException;

   void a(IObjectWrapper wrapper) throws RemoteException;

   void a() throws RemoteException;

   void a(IObjectWrapper wrapper, int value) throws RemoteException;

   void b(IObjectWrapper wrapper) throws RemoteException;
}
