/*
 * Interface for an in-stream ad that exposes a video controller getter, a call with no arguments,
 * and a method taking a wrapped object plus a callback.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public abstract interface zzagb extends IInterface {
  public abstract zzyp e()
      throws RemoteException;

  public abstract void f()
      throws RemoteException;

  public abstract void a(IObjectWrapper wrapper, zzagd callback)
      throws RemoteException;
}
