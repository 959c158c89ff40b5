/*
 * Client proxy for INativeAppInstallAd. Every zzadp method sends its fixed code, 2 to 19 in the
 * order zzadq dispatches them, and decodes the reply before recycling it. Codes 12, 14 and 16 go
 * through this.b and return nothing; the rest go through this.a and read a string, double, list,
 * Bundle, boolean or binder. Binder results for the image and attribution calls are resolved
 * inline: a local object is used when queryLocalInterface finds one, and otherwise a new zzadd or
 * zzacz proxy is created.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public final class zzadr extends zzew implements zzadp {
   zzadr(IBinder remote) {
      super(remote, "com.google.android.ads.gms.ads.internal.formats.client.INativeAppInstallAd");
   }

   @Override
   public final IObjectWrapper n() throws RemoteException {
      Parcel reply = this.a(2, this.z());
      // The wrapper is rebuilt from a strong binder; code 18 in p() decodes the same way.
      IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
      reply.recycle();
      return result;
   }

   @Override
   public final String e() throws RemoteException {
      Parcel reply = this.a(3, this.z());
      String result = reply.readString();
      reply.recycle();
      return result;
   }

   @Override
   public final List f() throws RemoteException {
      Parcel reply = this.a(4, this.z());
      // The list comes back as a raw ArrayList and pairs with the writeList call in zzadq case 4.
      ArrayList result = zzey.b(reply);
      reply.recycle();
      return result;
   }

   @Override
   public final String g() throws RemoteException {
      Parcel reply = this.a(5, this.z());
      String result = reply.readString();
      reply.recycle();
      return result;
   }

   @Override
   public final zzadb h() throws RemoteException {
      Parcel reply = this.a(6, this.z());
      IBinder binder = reply.readStrongBinder();
      zzadb result;
      // A null binder in the reply means no image, so the method returns null instead of a proxy.
      if (binder == null) {
         result = null;
      } else {
         // Same resolution as zzadc.a: an in-process zzadb is used directly, and otherwise a zzadd
         // proxy wraps the binder.
         IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeAdImage");
         if (local instanceof zzadb) {
            result = (zzadb)local;
         } else {
            result = new zzadd(binder);
         }
      }

      reply.recycle();
      return result;
   }

   @Override
   public final String i() throws RemoteException {
      Parcel reply = this.a(7, this.z());
      String result = reply.readString();
      reply.recycle();
      return result;
   }

   @Override
   public final double j() throws RemoteException {
      Parcel reply = this.a(8, this.z());
      double result = reply.readDouble();
      reply.recycle();
      return result;
   }

   @Override
   public final String k() throws RemoteException {
      Parcel reply = this.a(9, this.z());
      String result = reply.readString();
      reply.recycle();
      return result;
   }

   @Override
   public final String l() throws RemoteException {
      Parcel reply = this.a(10, this.z());
      String result = reply.readString();
      reply.recycle();
      return result;
   }

   @Override
   public final Bundle o() throws RemoteException {
      Parcel reply = this.a(11, this.z());
      // Pairs with the zzey.b call in zzadq case 11.
      Bundle result = zzey.a(reply, Bundle.CREATOR);
      reply.recycle();
      return result;
   }

   @Override
   public final void s() throws RemoteException {
      // Sends no arguments and expects no result; zzadq case 12 only calls s().
      this.b(12, this.z());
   }

   @Override
   public final zzyp m() throws RemoteException {
      Parcel reply = this.a(13, this.z());
      zzyp result = zzyq.a(reply.readStrongBinder());
      reply.recycle();
      return result;
   }

   @Override
   public final void a(Bundle bundle) throws RemoteException {
      Parcel data = this.z();
      // Codes 14, 15 and 16 build the same single-Bundle request, and only code 15 waits for a
      // reply.
      zzey.a(data, bundle);
      this.b(14, data);
   }

   @Override
   public final boolean b(Bundle bundle) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, bundle);
      Parcel reply = this.a(15, data);
      // Reads back the value that zzadq wrote with zzey.a(reply, result) for code 15.
      boolean result = zzey.a(reply);
      reply.recycle();
      return result;
   }

   @Override
   public final void c(Bundle bundle) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, bundle);
      this.b(16, data);
   }

   @Override
   public final zzacx r() throws RemoteException {
      Parcel reply = this.a(17, this.z());
      IBinder binder = reply.readStrongBinder();
      zzacx result;
      // A null binder means no attribution info, so null is returned.
      if (binder == null) {
         result = null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IAttributionInfo");
         if (local instanceof zzacx) {
            result = (zzacx)local;
         } else {
            // Out-of-process binders get a zzacz proxy; its package-private constructor is
            // reachable because both classes share a package.
            result = new zzacz(binder);
         }
      }

      reply.recycle();
      return result;
   }

   @Override
   public final IObjectWrapper p() throws RemoteException {
      Parcel reply = this.a(18, this.z());
      IObjectWrapper result = IObjectWrapper.Stub.a(reply.readStrongBinder());
      reply.recycle();
      return result;
   }

   @Override
   public final String q() throws RemoteException {
      // Last code in the table; zzadq case 19 answers it with a string.
      Parcel reply = this.a(19, this.z());
      String result = reply.readString();
      reply.recycle();
      return result;
   }
}
