/*
 * Load callback for an in-stream ad that receives either an integer reason code or the loaded ad.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface zzagf extends IInterface {
  public abstract void a(int reason)
      throws RemoteException;

  public abstract void a(zzagb ad)
      throws RemoteException;
}
