/*
 * Client-side proxy that turns each zzadt call into a binder transaction on a remote object. Each
 * method takes a Parcel from z(), writes any argument and sends it with the code zzadu dispatches
 * on. It then reads the result and recycles the reply. Methods that return a value go through
 * a(code, data), which yields a reply; q, a(Bundle) and c(Bundle) go through b(code, data) and
 * read nothing back.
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

public final class zzadv extends zzew implements zzadt {
   /**
    * Package-private, so only code in this package creates it; the descriptor must match zzadu's.
    */
   zzadv(IBinder binder) {
      super(binder, "com.google.android.ads.gms.ads.internal.formats.client.INativeContentAd");
   }

   public final IObjectWrapper n() throws RemoteException {
      // zzadu dispatches code 2 to n(); the reply binder is turned back into an IObjectWrapper.
      Parcel reply = this.a(2, this.z());
      IObjectWrapper wrapper = IObjectWrapper.Stub.a(reply.readStrongBinder());
      // Recycle only after the value is read, since recycling returns the Parcel to a shared pool.
      reply.recycle();
      return wrapper;
   }

   public final String e() throws RemoteException {
      Parcel reply = this.a(3, this.z());
      String text = reply.readString();
      reply.recycle();
      return text;
   }

   public final List f() throws RemoteException {
      Parcel reply = this.a(4, this.z());
      // zzey.b decodes the list that zzadu writes with writeList.
      ArrayList list = zzey.b(reply);
      reply.recycle();
      return list;
   }

   public final String i() throws RemoteException {
      Parcel reply = this.a(5, this.z());
      String text = reply.readString();
      reply.recycle();
      return text;
   }

   /**
    * A null binder means no image. A binder hosted in this process yields its local zzadb, and one
    * from another process is wrapped in a zzadd proxy.
    */
   public final zzadb j() throws RemoteException {
      Parcel reply = this.a(6, this.z());
      IBinder binder = reply.readStrongBinder();
      zzadb image;
      if(binder == null) {
         image = null;
      } else {
         IInterface localInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeAdImage");
         if(localInterface instanceof zzadb) {
            image = (zzadb)localInterface;
         } else {
            image = new zzadd(binder);
         }
      }

      reply.recycle();
      return image;
   }

   public final String k() throws RemoteException {
      Parcel reply = this.a(7, this.z());
      String text = reply.readString();
      reply.recycle();
      return text;
   }

   public final String l() throws RemoteException {
      Parcel reply = this.a(8, this.z());
      String text = reply.readString();
      reply.recycle();
      return text;
   }

   public final Bundle o() throws RemoteException {
      Parcel reply = this.a(9, this.z());
      Bundle bundle = zzey.a(reply, Bundle.CREATOR);
      reply.recycle();
      return bundle;
   }

   public final void q() throws RemoteException {
      this.b(10, this.z());
   }

   public final zzyp m() throws RemoteException {
      Parcel reply = this.a(11, this.z());
      zzyp controller = zzyq.a(reply.readStrongBinder());
      reply.recycle();
      return controller;
   }

   public final void a(Bundle bundle) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, bundle);
      this.b(12, data);
   }

   /**
    * The Bundle is written into data before sending. The boolean reply is read with zzey.a,
    * pairing with zzey.a(reply, result) in zzadu.
    */
   public final boolean b(Bundle bundle) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, bundle);
      Parcel reply = this.a(13, data);
      boolean result = zzey.a(reply);
      reply.recycle();
      return result;
   }

   public final void c(Bundle bundle) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, bundle);
      this.b(14, data);
   }

   /**
    * Makes the same null, local or proxy choice as j(), but uses the attribution descriptor and a
    * zzacz proxy.
    */
   public final zzacx p() throws RemoteException {
      Parcel reply = this.a(15, this.z());
      IBinder binder = reply.readStrongBinder();
      zzacx attribution;
      if(binder == null) {
         attribution = null;
      } else {
         IInterface localInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IAttributionInfo");
         if(localInterface instanceof zzacx) {
            attribution = (zzacx)localInterface;
         } else {
            attribution = new zzacz(binder);
         }
      }

      reply.recycle();
      return attribution;
   }

   public final IObjectWrapper g() throws RemoteException {
      Parcel reply = this.a(16, this.z());
      IObjectWrapper wrapper = IObjectWrapper.Stub.a(reply.readStrongBinder());
      reply.recycle();
      return wrapper;
   }

   public final String h() throws RemoteException {
      Parcel reply = this.a(17, this.z());
      String text = reply.readString();
      reply.recycle();
      return text;
   }
}
