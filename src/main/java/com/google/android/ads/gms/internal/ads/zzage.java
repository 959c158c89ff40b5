/*
 * Client proxy for the in-stream ad callback that sends the call with no arguments as transaction
 * 1 and the error-code call as transaction 2 with the integer in the parcel.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzage
    extends zzew
    implements zzagd {
  zzage(IBinder binder) {
    super(binder, "com.google.android.ads.gms.ads.internal.instream.client.IInstreamAdCallback");
  }

  @Override
  public final void a() throws RemoteException {
    b(1, z());
  }

  @Override
  public final void a(int errorCode) throws RemoteException {
    Parcel parcel = z();
    parcel.writeInt(errorCode);
    b(2, parcel);
  }
}
