/*
 * Presents a zzadx as a NativeCustomTemplateAd, with at most one wrapper per binder. The static
 * a(zzadx) is the entry point. The constructor tries to attach a MediaView and keeps it only when
 * the remote side accepts it.
 */
package com.google.android.ads.gms.internal.ads;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.ads.gms.ads.VideoController;
import com.google.android.ads.gms.ads.formats.MediaView;
import com.google.android.ads.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.ads.gms.common.util.VisibleForTesting;
import com.google.android.ads.gms.dynamic.ObjectWrapper;

import java.util.WeakHashMap;

@zzark
public final class zzaea implements NativeCustomTemplateAd {
   // one wrapper per remote binder
   private static WeakHashMap<IBinder, zzaea> a = new WeakHashMap();
   private final MediaView c;
   private final VideoController d;
   private final zzadx b;

   @VisibleForTesting
   private zzaea(zzadx templateAd) {
      this.d = new VideoController();
      this.b = templateAd;
      MediaView view = null;

      Context context;
      try {
         context = (Context)ObjectWrapper.a(templateAd.i());
      } catch (NullPointerException | RemoteException e) {
         zzbbd.b("", e);
         context = null;
      }

      if(context != null) {
         MediaView candidate = new MediaView(context);

         try {
            if(this.b.a(ObjectWrapper.a(candidate))) {
               view = candidate;
            }
         } catch (RemoteException e) {
            zzbbd.b("", e);
         }
      }

      this.c = view;
   }

   /**
    * Lookup and insert run under the map's lock, so two threads asking for the same binder get the
    * same instance; the map holds its binder keys weakly.
    */
   public static zzaea a(zzadx templateAd) {
      WeakHashMap<IBinder, zzaea> cache = a;
      synchronized(cache) {
         zzaea instance = a.get(templateAd.asBinder());
         if(instance == null) {
            instance = new zzaea(templateAd);
            a.put(templateAd.asBinder(), instance);
         }

         return instance;
      }
   }

   public final zzadx b() {
      return this.b;
   }

   public final String a() {
      String templateId;
      try {
         templateId = this.b.b();
      } catch (RemoteException e) {
         zzbbd.b("", e);
         templateId = null;
      }

      return templateId;
   }
}
