/*
 * Server-side stub for INativeAdViewDelegate. dispatchTransaction reads arguments from the request
 * Parcel in the exact order the zzadh proxy writes them and calls the matching zzadf method. It
 * answers with the no-exception marker and, for code 2 only, a returned wrapper. The static
 * a(IBinder) resolves a binder to a local zzadf or a zzadh proxy.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public abstract class zzadg extends zzex implements zzadf {
   public zzadg() {
      super("com.google.android.ads.gms.ads.internal.formats.client.INativeAdViewDelegate");
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only code 2 produces a value to send back.
      IObjectWrapper result;
      switch(code) {
      case 1:
         // Argument order is part of the wire format: the string is read before the binder because
         // zzadh writes them in that order, and swapping either side would desynchronise the
         // Parcel.
         this.a(data.readString(), IObjectWrapper.Stub.a(data.readStrongBinder()));
         reply.writeNoException();
         break;
      case 2:
         result = this.a(data.readString());
         reply.writeNoException();
         zzey.a(reply, result);
         break;
      case 3:
         this.a(IObjectWrapper.Stub.a(data.readStrongBinder()));
         reply.writeNoException();
         break;
      case 4:
         this.a();
         reply.writeNoException();
         break;
      case 5:
         // Here the binder comes before the int, matching zzadh.a(IObjectWrapper, int).
         this.a(IObjectWrapper.Stub.a(data.readStrongBinder()), data.readInt());
         reply.writeNoException();
         break;
      case 6:
         this.b(IObjectWrapper.Stub.a(data.readStrongBinder()));
         reply.writeNoException();
         break;
      default:
         // Unknown codes return false without writing to the reply.
         return false;
      }

      return true;
   }

   public static zzadf a(IBinder binder) {
      if (binder == null) {
         return null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeAdViewDelegate");
         return local instanceof zzadf ? (zzadf)local : new zzadh(binder);
      }
   }
}
