/*
 * Single-method binder interface that takes a zzadp and can throw RemoteException.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzaeb extends IInterface {
   void a(zzadp ad) throws RemoteException;
}
