/*
 * Calls the remote zzalp getter: sends code 1 with no arguments, reads one int from the reply and
 * recycles the reply before returning the int.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzalr extends zzew implements zzalp {
  zzalr(IBinder binder) {
    super(binder, "com.google.android.ads.gms.ads.internal.mediation.client.IMediationResponseMetadata");
  }

  @Override
  public final int a() throws RemoteException {
    Parcel parcel = a(1, z());
    int value = parcel.readInt();
    parcel.recycle();
    return value;
  }
}
