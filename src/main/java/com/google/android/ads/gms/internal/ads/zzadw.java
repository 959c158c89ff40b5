/*
 * Adapts a zzadt source into the NativeContentAd API. The constructor fetches the image list, the
 * logo from j() and the ad-choices info from p() once. The text getters, h() and a() call the
 * source again on every use. Each RemoteException is passed to zzbbd.b, and the result falls back
 * to null or to whatever was loaded before the failure.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.ads.VideoController;
import com.google.android.ads.gms.ads.formats.NativeAd;
import com.google.android.ads.gms.ads.formats.NativeContentAd;
import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.ArrayList;
import java.util.List;

@zzark
public final class zzadw extends NativeContentAd {
   private final zzadt a;
   private final List<Image> b;
   private final zzade c;
   private final VideoController d;
   private final NativeAd.AdChoicesInfo e;

   /**
    * The three loads are guarded separately, so a failing image list still lets the logo and
    * ad-choices info load. Items that are not IBinder are skipped, so a list of three binders and
    * one string yields three images.
    */
   public zzadw(zzadt ad) {
      this.b = new ArrayList();
      this.d = new VideoController();
      this.a = ad;

      try {
         List list = this.a.f();
         if(list != null) {
            for(Object item : list) {
               zzadb image;
               if(item instanceof IBinder) {
                  IBinder binder = (IBinder)item;
                  if(binder != null) {
                     // A local binder returns its zzadb directly; a remote one returns null and is
                     // wrapped in zzadd.
                     IInterface localInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeAdImage");
                     if(localInterface instanceof zzadb) {
                        image = (zzadb)localInterface;
                     } else {
                        image = new zzadd(binder);
                     }
                  } else {
                     image = null;
                  }
               } else {
                  image = null;
               }

               if(image != null) {
                  this.b.add(new zzade(image));
               }
            }
         }
      } catch (RemoteException e) {
         zzbbd.b("", e);
      }

      zzade logo;
      try {
         zzadb logoImage = this.a.j();
         logo = logoImage != null ? new zzade(logoImage) : null;
      } catch (RemoteException e) {
         zzbbd.b("", e);
         logo = null;
      }

      this.c = logo;
      // Stays null if p() returns null or throws.
      zzada adChoices = null;

      try {
         if(this.a.p() != null) {
            adChoices = new zzada(this.a.p());
         }
      } catch (RemoteException e) {
         zzbbd.b("", e);
      }

      this.e = adChoices;
   }

   private final IObjectWrapper i() {
      IObjectWrapper wrapper;
      try {
         wrapper = this.a.n();
      } catch (RemoteException e) {
         zzbbd.b("", e);
         wrapper = null;
      }

      return wrapper;
   }

   public final CharSequence b() {
      CharSequence text;
      try {
         text = this.a.e();
      } catch (RemoteException e) {
         zzbbd.b("", e);
         text = null;
      }

      return text;
   }

   /**
    * Returns the internal list itself; this class only fills it in the constructor.
    */
   public final List<Image> c() {
      return this.b;
   }

   public final CharSequence d() {
      CharSequence text;
      try {
         text = this.a.i();
      } catch (RemoteException e) {
         zzbbd.b("", e);
         text = null;
      }

      return text;
   }

   /**
    * Null when j() returned null or failed during construction.
    */
   public final Image e() {
      return this.c;
   }

   public final CharSequence f() {
      CharSequence text;
      try {
         text = this.a.k();
      } catch (RemoteException e) {
         zzbbd.b("", e);
         text = null;
      }

      return text;
   }

   public final CharSequence g() {
      CharSequence text;
      try {
         text = this.a.l();
      } catch (RemoteException e) {
         zzbbd.b("", e);
         text = null;
      }

      return text;
   }

   /**
    * Re-reads m() on each call and passes a non-null result to d.a. The same VideoController is
    * returned even when the read fails.
    */
   public final VideoController h() {
      try {
         if(this.a.m() != null) {
            this.d.a(this.a.m());
         }
      } catch (RemoteException e) {
         zzbbd.b("Exception occurred while getting video controller", e);
      }

      return this.d;
   }

   /**
    * Supplies the n() wrapper to the superclass, or null on failure.
    */
   protected final Object a() {
      return this.i();
   }
}
