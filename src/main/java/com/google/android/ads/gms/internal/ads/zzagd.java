/*
 * Callback for an in-stream ad with one notification that has no arguments and one that carries an
 * integer error code.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface zzagd extends IInterface {
  public abstract void a() throws RemoteException;

  public abstract void a(int errorCode) throws RemoteException;
}
