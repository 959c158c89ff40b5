/*
 * Server-side stub for the INativeAdImage descriptor. dispatchTransaction maps codes 1, 2 and 3 to
 * a(), b() and c() of a concrete subclass and writes each result into the reply after the
 * no-exception marker. The static a(IBinder) turns a received binder into a zzadb, preferring an
 * in-process object over a new zzadd proxy.
 */
package com.google.android.ads.gms.internal.ads;

import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public abstract class zzadc extends zzex implements zzadb {
   public zzadc() {
      super("com.google.android.ads.gms.ads.internal.formats.client.INativeAdImage");
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch(code) {
      case 1:
         IObjectWrapper wrapper = this.a();
         // Writes the no-exception marker at the front of the reply, ahead of the value, as the
         // Parcel convention requires.
         reply.writeNoException();
         zzey.a(reply, wrapper);
         break;
      case 2:
         Uri uri = this.b();
         reply.writeNoException();
         zzey.b(reply, uri);
         break;
      case 3:
         double value = this.c();
         reply.writeNoException();
         reply.writeDouble(value);
         break;
      default:
         // Codes other than 1 to 3 are not handled here and leave the reply untouched.
         return false;
      }

      return true;
   }

   public static zzadb a(IBinder binder) {
      // A null binder maps to null rather than to a proxy.
      if (binder == null) {
         return null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeAdImage");
         // queryLocalInterface returns an object only when the binder lives in this process under
         // this descriptor, so a cross-process binder gets a zzadd proxy instead.
         return local instanceof zzadb ? (zzadb)local : new zzadd(binder);
      }
   }
}
