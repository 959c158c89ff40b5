/*
 * Client proxy for INativeAdImage that mirrors zzadc's codes: 1 returns a wrapped object read as a
 * strong binder, 2 a Uri decoded with Uri.CREATOR, and 3 a double. Each method reads its value out
 * of the reply Parcel and only then recycles it.
 */
package com.google.android.ads.gms.internal.ads;

import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public final class zzadd extends zzew implements zzadb {
   zzadd(IBinder remote) {
      super(remote, "com.google.android.ads.gms.ads.internal.formats.client.INativeAdImage");
   }

   @Override
   public final IObjectWrapper a() throws RemoteException {
      Parcel reply = this.a(1, this.z());
      IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
      // recycle() hands the Parcel back to the pool, so the value has to be read out first.
      reply.recycle();
      return result;
   }

   @Override
   public final Uri b() throws RemoteException {
      Parcel reply = this.a(2, this.z());
      Uri result = zzey.a(reply, Uri.CREATOR);
      reply.recycle();
      return result;
   }

   @Override
   public final double c() throws RemoteException {
      Parcel reply = this.a(3, this.z());
      double result = reply.readDouble();
      reply.recycle();
      return result;
   }
}
