/*
 * Callback through which the remote cache service returns a file descriptor carrying its answer.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public abstract interface zzafp extends IInterface {
  public abstract void a(ParcelFileDescriptor descriptor)
      throws RemoteException;
}
