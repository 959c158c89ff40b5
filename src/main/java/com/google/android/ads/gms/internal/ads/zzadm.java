/*
 * Client proxy for INativeAdViewHolderDelegate that sends codes 1 to 3 through this.b without
 * decoding any reply. Codes 1 and 3 each append one wrapper to the request, and code 2 adds no
 * arguments.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public final class zzadm extends zzew implements zzadk {
   zzadm(IBinder remote) {
      super(remote, "com.google.android.ads.gms.ads.internal.formats.client.INativeAdViewHolderDelegate");
   }

   @Override
   public final void a(IObjectWrapper wrapper) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, wrapper);
      this.b(1, data);
   }

   @Override
   public final void a() throws RemoteException {
      this.b(2, this.z());
   }

   @Override
   public final void b(IObjectWrapper wrapper) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, wrapper);
      this.b(3, data);
   }
}
