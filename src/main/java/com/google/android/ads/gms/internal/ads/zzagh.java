/*
 * Client proxy for the in-stream ad load callback that sends the loaded ad as transaction 1 and an
 * integer error code as transaction 2.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzagh
    extends zzew
    implements zzagf {
  zzagh(IBinder binder) {
    super(binder, "com.google.android.ads.gms.ads.internal.instream.client.IInstreamAdLoadCallback");
  }

  @Override
  public final void a(zzagb ad) throws RemoteException {
    Parcel parcel = z();
    zzey.a(parcel, ad);
    b(1, parcel);
  }

  @Override
  public final void a(int errorCode) throws RemoteException {
    Parcel parcel = z();
    parcel.writeInt(errorCode);
    b(2, parcel);
  }
}
