/*
 * Server-side stub for INativeAdViewHolderDelegate. dispatchTransaction maps codes 1 to 3 onto the
 * zzadk methods, reading a wrapper from the request for codes 1 and 3. The static a(IBinder)
 * returns a local zzadk or a zzadm proxy. None of the calls returns data, so the reply carries
 * only the no-exception marker.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public abstract class zzadl extends zzex implements zzadk {
   public zzadl() {
      super("com.google.android.ads.gms.ads.internal.formats.client.INativeAdViewHolderDelegate");
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch(code) {
      case 1:
         this.a(IObjectWrapper.Stub.a(data.readStrongBinder()));
         break;
      case 2:
         this.a();
         break;
      case 3:
         this.b(IObjectWrapper.Stub.a(data.readStrongBinder()));
         break;
      default:
         return false;
      }

      // Shared by all three handled codes. The default branch returns earlier, so an unknown code
      // never writes this marker.
      reply.writeNoException();
      return true;
   }

   public static zzadk a(IBinder binder) {
      if (binder == null) {
         return null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeAdViewHolderDelegate");
         return local instanceof zzadk ? (zzadk)local : new zzadm(binder);
      }
   }
}
