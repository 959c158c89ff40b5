/*
 * Binder contract for a custom-template ad, served by zzady and called through the zzadz proxy.
 * a(String) and b(String) take a key and return text or a zzadb, and e() returns a list of
 * strings.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface zzadx extends IInterface {
   String b() throws RemoteException;

   String a(String key) throws RemoteException;

   zzadb b(String key) throws RemoteException;

   List<String> e() throws RemoteException;

   void c(String key) throws RemoteException;

   void j() throws RemoteException;

   zzyp g() throws RemoteException;

   void h() throws RemoteException;

   IObjectWrapper i() throws RemoteException;

   boolean a(IObjectWrapper wrapper) throws RemoteException;

   IObjectWrapper f() throws RemoteException;
}
