/*
 * Server-side stub for zzadx, plus a converter from a raw IBinder to a zzadx. dispatchTransaction
 * maps codes 1 to 11 to interface methods, and those numbers must match the codes zzadz sends.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

public abstract class zzady extends zzex implements zzadx {
   /**
    * Null gives null, and a binder hosted in this process gives back its own zzadx. Any other
    * binder is wrapped in a zzadz proxy, so callers get one type whichever side they run on.
    */
   public static zzadx a(IBinder binder) {
      zzadx templateAd;
      if(binder == null) {
         templateAd = null;
      } else {
         IInterface localInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeCustomTemplateAd");
         if(localInterface instanceof zzadx) {
            templateAd = (zzadx)localInterface;
         } else {
            templateAd = new zzadz(binder);
         }
      }

      return templateAd;
   }

   public zzady() {
      super("com.google.android.ads.gms.ads.internal.formats.client.INativeCustomTemplateAd");
   }

   /**
    * Arguments are read in the order zzadz writes them, such as the key string for codes 1, 2 and
    * 5. Each handled code writes the no-exception header before any result; unknown codes return
    * false and write nothing.
    */
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean handled = true;
      switch(code) {
      case 1:
         String text = this.a(data.readString());
         reply.writeNoException();
         reply.writeString(text);
         break;
      case 2:
         zzadb image = this.b(data.readString());
         reply.writeNoException();
         zzey.a(reply, image);
         break;
      case 3:
         List<String> keys = this.e();
         reply.writeNoException();
         reply.writeStringList(keys);
         break;
      case 4:
         String templateId = this.b();
         reply.writeNoException();
         reply.writeString(templateId);
         break;
      case 5:
         this.c(data.readString());
         reply.writeNoException();
         break;
      case 6:
         this.h();
         reply.writeNoException();
         break;
      case 7:
         zzyp controller = this.g();
         reply.writeNoException();
         zzey.a(reply, controller);
         break;
      case 8:
         this.j();
         reply.writeNoException();
         break;
      case 9:
         IObjectWrapper contextWrapper = this.i();
         reply.writeNoException();
         zzey.a(reply, contextWrapper);
         break;
      case 10:
         // Rebuilds an IObjectWrapper from the incoming binder and replies with the boolean from
         // a(wrapper). zzaea uses that boolean to decide whether to keep its MediaView.
         boolean attached = this.a(IObjectWrapper.Stub.a(data.readStrongBinder()));
         reply.writeNoException();
         zzey.a(reply, attached);
         break;
      case 11:
         IObjectWrapper wrapper = this.f();
         reply.writeNoException();
         zzey.a(reply, wrapper);
         break;
      default:
         handled = false;
      }

      return handled;
   }
}
