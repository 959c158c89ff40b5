/*
 * Service interface that accepts an asset request together with a callback for the result.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface zzafr extends IInterface {
  public abstract void a(zzafl request, zzafp callback)
      throws RemoteException;
}
