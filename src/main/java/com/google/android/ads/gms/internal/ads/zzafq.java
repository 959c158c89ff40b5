/*
 * Server-side stub for the cache callback that unpacks transaction code 1 into a file descriptor
 * and passes it to the abstract method.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public abstract class zzafq
    extends zzex
    implements zzafp {
  public zzafq() {
    super("com.google.android.ads.gms.ads.internal.httpcache.IHttpAssetsCacheCallback");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch (code) {
      case 1:
        a(zzey.a(data, ParcelFileDescriptor.CREATOR));
        return true;
    }

    // Any other transaction code is reported as not handled.
    return false;
  }
}
