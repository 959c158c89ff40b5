/*
 * Server-side stub that decodes incoming binder transactions into calls on zzadt methods. Each
 * transaction code from 2 to 17 maps to one method, and the numbering must stay in step with the
 * codes zzadv sends, or calls reach the wrong method.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

public abstract class zzadu extends zzex implements zzadt {
   public zzadu() {
      // This descriptor must equal the one zzadv passes, so both ends agree on the interface.
      super("com.google.android.ads.gms.ads.internal.formats.client.INativeContentAd");
   }

   /**
    * For each known code, the no-exception header is written to reply before any result, which is
    * the order the Parcel protocol reads back. For example, code 13 reads a Bundle, calls b and
    * writes the boolean, while void methods such as code 10 write only the header. Any other code
    * returns false and leaves reply untouched.
    */
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean handled = true;
      switch(code) {
      case 2:
         IObjectWrapper contentWrapper = this.n();
         reply.writeNoException();
         zzey.a(reply, contentWrapper);
         break;
      case 3:
         String text3 = this.e();
         reply.writeNoException();
         reply.writeString(text3);
         break;
      case 4:
         List images = this.f();
         reply.writeNoException();
         reply.writeList(images);
         break;
      case 5:
         String text5 = this.i();
         reply.writeNoException();
         reply.writeString(text5);
         break;
      case 6:
         zzadb image = this.j();
         reply.writeNoException();
         zzey.a(reply, image);
         break;
      case 7:
         String text7 = this.k();
         reply.writeNoException();
         reply.writeString(text7);
         break;
      case 8:
         String text8 = this.l();
         reply.writeNoException();
         reply.writeString(text8);
         break;
      case 9:
         Bundle bundle = this.o();
         reply.writeNoException();
         zzey.b(reply, bundle);
         break;
      case 10:
         this.q();
         reply.writeNoException();
         break;
      case 11:
         zzyp controller = this.m();
         reply.writeNoException();
         zzey.a(reply, controller);
         break;
      case 12:
         // Bundle arguments are read with Bundle.CREATOR in the form zzadv writes them with
         // zzey.a.
         this.a(zzey.a(data, Bundle.CREATOR));
         reply.writeNoException();
         break;
      case 13:
         boolean result = this.b(zzey.a(data, Bundle.CREATOR));
         reply.writeNoException();
         zzey.a(reply, result);
         break;
      case 14:
         this.c(zzey.a(data, Bundle.CREATOR));
         reply.writeNoException();
         break;
      case 15:
         zzacx attribution = this.p();
         reply.writeNoException();
         zzey.a(reply, attribution);
         break;
      case 16:
         IObjectWrapper wrapper = this.g();
         reply.writeNoException();
         zzey.a(reply, wrapper);
         break;
      case 17:
         String text17 = this.h();
         reply.writeNoException();
         reply.writeString(text17);
         break;
      default:
         handled = false;
      }

      return handled;
   }
}
