/*
 * Client proxy for INativeAdViewDelegate. Each method builds a request Parcel from this.z(),
 * appends its arguments in the order zzadg reads them and sends the request with a fixed code from
 * 1 to 6. Only a(String) expects a value back: it goes through this.a and reads a strong binder
 * from the reply. The other five go through this.b and return nothing.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public final class zzadh extends zzew implements zzadf {
   zzadh(IBinder remote) {
      super(remote, "com.google.android.ads.gms.ads.internal.formats.client.INativeAdViewDelegate");
   }

   @Override
   public final void a(String name, IObjectWrapper wrapper) throws RemoteException {
      Parcel data = this.z();
      data.writeString(name);
      zzey.a(data, wrapper);
      this.b(1, data);
   }

   @Override
   public final IObjectWrapper a(String name) throws RemoteException {
      Parcel data = this.z();
      data.writeString(name);
      // The reply is read as a strong binder and recycled only after that read, because a recycled
      // Parcel must not be used.
      Parcel reply = this.a(2, data);
      IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
      reply.recycle();
      return result;
   }

   @Override
   public final void a(IObjectWrapper wrapper) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, wrapper);
      this.b(3, data);
   }

   @Override
   public final void a() throws RemoteException {
      this.b(4, this.z());
   }

   @Override
   public final void a(IObjectWrapper wrapper, int value) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, wrapper);
      // The int goes after the wrapper; zzadg case 5 reads it in that position.
      data.writeInt(value);
      this.b(5, data);
   }

   @Override
   public final void b(IObjectWrapper wrapper) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, wrapper);
      this.b(6, data);
   }
}
