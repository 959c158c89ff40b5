/*
 * Binder contract for a remote content ad. The zzadu stub serves it and the zzadv proxy calls it,
 * and every method can throw RemoteException when the call crosses processes.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

public interface zzadt extends IInterface {
   IObjectWrapper n() throws RemoteException;

   String e() throws RemoteException;

   /**
    * Elements are expected to be IBinder image handles; zzadw drops any other element.
    */
   List f() throws RemoteException;

   String h() throws RemoteException;

   String k() throws RemoteException;

   String l() throws RemoteException;

   zzyp m() throws RemoteException;

   Bundle o() throws RemoteException;

   void q() throws RemoteException;

   zzadb j() throws RemoteException;

   String i() throws RemoteException;

   void a(Bundle bundle) throws RemoteException;

   boolean b(Bundle bundle) throws RemoteException;

   void c(Bundle bundle) throws RemoteException;

   zzacx p() throws RemoteException;

   IObjectWrapper g() throws RemoteException;
}
