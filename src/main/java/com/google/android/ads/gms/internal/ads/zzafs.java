/*
 * Client proxy for the cache service that writes the request and then the callback into one parcel
 * and sends them as transaction code 2.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzafs extends zzew implements zzafr {
  zzafs(IBinder binder) {
    super(binder, "com.google.android.ads.gms.ads.internal.httpcache.IHttpAssetsCacheService");
  }

  @Override
  public final void a(zzafl request, zzafp callback) throws RemoteException {
    Parcel parcel = z();
    zzey.a(parcel, request);
    zzey.a(parcel, callback);
    c(2, parcel);
  }
}
