/*
 * Binder contract for a native ad image, served locally by subclasses of zzadc and remotely
 * through the zzadd proxy.
 */
package com.google.android.ads.gms.internal.ads;

import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public interface zzadb extends IInterface {
   IObjectWrapper a() throws RemoteException;

   Uri b() throws RemoteException;

   double c() throws RemoteException;
}
