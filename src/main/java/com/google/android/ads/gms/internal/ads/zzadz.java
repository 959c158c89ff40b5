/*
 * Client-side proxy that sends each zzadx call as a binder transaction. Each method takes a Parcel
 * from z(), writes its key string or wrapper and sends the code zzady dispatches on. It then reads
 * the result and recycles the reply. c, h and j send through b(code, data) and read no reply.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public final class zzadz extends zzew implements zzadx {
   /**
    * Package-private; zzady.a creates it when the binder is not local.
    */
   zzadz(IBinder binder) {
      super(binder, "com.google.android.ads.gms.ads.internal.formats.client.INativeCustomTemplateAd");
   }

   /**
    * The key is written before sending because zzady case 1 reads it back with data.readString.
    */
   public final String a(String key) throws RemoteException {
      Parcel data = this.z();
      data.writeString(key);
      Parcel reply = this.a(1, data);
      String text = reply.readString();
      reply.recycle();
      return text;
   }

   /**
    * A null binder gives null; a local binder gives its own zzadb and a remote one a zzadd proxy.
    */
   public final zzadb b(String key) throws RemoteException {
      Parcel data = this.z();
      data.writeString(key);
      Parcel reply = this.a(2, data);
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

   public final List<String> e() throws RemoteException {
      Parcel reply = this.a(3, this.z());
      // createStringArrayList pairs with writeStringList in zzady case 3.
      ArrayList<String> keys = reply.createStringArrayList();
      reply.recycle();
      return keys;
   }

   public final String b() throws RemoteException {
      Parcel reply = this.a(4, this.z());
      String templateId = reply.readString();
      reply.recycle();
      return templateId;
   }

   public final void c(String key) throws RemoteException {
      Parcel data = this.z();
      data.writeString(key);
      this.b(5, data);
   }

   public final void h() throws RemoteException {
      this.b(6, this.z());
   }

   public final zzyp g() throws RemoteException {
      Parcel reply = this.a(7, this.z());
      zzyp controller = zzyq.a(reply.readStrongBinder());
      reply.recycle();
      return controller;
   }

   public final void j() throws RemoteException {
      this.b(8, this.z());
   }

   public final IObjectWrapper i() throws RemoteException {
      Parcel reply = this.a(9, this.z());
      IObjectWrapper wrapper = IObjectWrapper.Stub.a(reply.readStrongBinder());
      reply.recycle();
      return wrapper;
   }

   /**
    * The wrapper is written as a binder with zzey.a, and zzady case 10 reads it with
    * readStrongBinder.
    */
   public final boolean a(IObjectWrapper wrapper) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, wrapper);
      Parcel reply = this.a(10, data);
      boolean result = zzey.a(reply);
      reply.recycle();
      return result;
   }

   public final IObjectWrapper f() throws RemoteException {
      Parcel reply = this.a(11, this.z());
      IObjectWrapper wrapper = IObjectWrapper.Stub.a(reply.readStrongBinder());
      reply.recycle();
      return wrapper;
   }
}
