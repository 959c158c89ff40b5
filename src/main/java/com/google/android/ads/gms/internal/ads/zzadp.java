/*
 * Binder contract for the INativeAppInstallAd descriptor, served by subclasses of zzadq and
 * proxied by zzadr. Both classes map its eighteen methods to codes 2 through 19 in the same order.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface zzadp extends IInterface {
   IObjectWrapper n() throws RemoteException;

   String e() throws RemoteException;

   List f() throws RemoteException;

   String g() throws RemoteException;

   /**
    * Returns an image interface. zzadr resolves it to a local zzadb or a zzadd proxy, and to null
    * when no binder comes back.
    */
   zzadb h() throws RemoteException;

   String i() throws RemoteException;

   double j() throws RemoteException;

   String k() throws RemoteException;

   String l() throws RemoteException;

   Bundle o() throws RemoteException;

   void s() throws RemoteException;

   zzyp m() throws RemoteException;

   void a(Bundle bundle) throws RemoteException;

   boolean b(Bundle bundle) throws RemoteException;

   void c(Bundle bundle) throws RemoteException;

   zzacx r() throws RemoteException;

   IObjectWrapper p() throws RemoteException;

   String q() throws RemoteException;
}
