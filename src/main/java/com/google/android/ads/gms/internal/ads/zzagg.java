/*
 * Base stub for the in-stream ad load callback whose static helper turns a binder into the
 * interface.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzagg extends zzex implements zzagf {
  /**
   * Returns null for a null binder and the local object when the binder lives in this process;
   * otherwise it returns a proxy that wraps the binder.
   */
  public static zzagf a(IBinder binder) {
    if (binder == null) {
      return null;
    } else {
      IInterface localInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.instream.client.IInstreamAdLoadCallback");
      return localInterface instanceof zzagf ? (zzagf) localInterface : new zzagh(binder);
    }
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Incoming transactions are never dispatched here, and any call raises NoSuchMethodError.
    throw new NoSuchMethodError();
  }

  protected zzagg() {
    super("com.google.android.ads.gms.ads.internal.instream.client.IInstreamAdLoadCallback");
  }
}
