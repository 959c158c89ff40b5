/*
 * Adapts a zzadp source into the NativeAppInstallAd API so callers never handle RemoteException.
 * The constructor reads the image list, the icon and the ad-choices info once and keeps them in
 * final fields. Every text, rating and video getter, and a(), makes a fresh remote call on each
 * use. Each remote failure is passed to zzbbd.b and becomes null, or whatever was already loaded,
 * instead of being thrown.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.ads.VideoController;
import com.google.android.ads.gms.ads.formats.NativeAd;
import com.google.android.ads.gms.ads.formats.NativeAppInstallAd;
import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.ArrayList;
import java.util.List;

@zzark
public final class zzads extends NativeAppInstallAd {
   /**
    * Remote source; every getter except c() and e() calls into it again.
    */
   private final zzadp a;
   private final List<Image> b;
   private final zzade c;
   private final VideoController d;
   private final NativeAd.AdChoicesInfo e;

   /**
    * Each of the three loads sits in its own try, so a failing image list still lets the icon and
    * ad-choices info load. If the loop fails midway, b keeps the images added before the failure.
    * For a list [binderA, "x", binderB], b ends with two images because items that are not IBinder
    * are skipped.
    */
   public zzads(zzadp ad) {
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
                     // A binder hosted in this process returns its own zzadb object; a binder from
                     // another process returns null here and is wrapped in a zzadd proxy.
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

      zzade icon;
      try {
         zzadb iconImage = this.a.h();
         icon = iconImage != null ? new zzade(iconImage) : null;
      } catch (RemoteException e) {
         zzbbd.b("", e);
         icon = null;
      }

      this.c = icon;
      // Stays null when r() returns null or throws.
      zzada adChoices = null;

      try {
         if(this.a.r() != null) {
            adChoices = new zzada(this.a.r());
         }
      } catch (RemoteException e) {
         zzbbd.b("", e);
      }

      this.e = adChoices;
   }

   private final IObjectWrapper k() {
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
    * Returns the internal list itself, not a copy; this class only fills it in the constructor.
    */
   public final List<Image> c() {
      return this.b;
   }

   public final CharSequence d() {
      CharSequence text;
      try {
         text = this.a.g();
      } catch (RemoteException e) {
         zzbbd.b("", e);
         text = null;
      }

      return text;
   }

   public final Image e() {
      return this.c;
   }

   public final CharSequence f() {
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
    * A raw value of 4.5 becomes Double 4.5. The -1.0 sentinel and any RemoteException both give
    * null, so callers must expect null.
    */
   public final Double g() {
      Double rating;
      try {
         double value = this.a.j();
         // -1.0 stands for no rating
         if(value == -1.0D) {
            return null;
         }

         rating = Double.valueOf(value);
      } catch (RemoteException e) {
         zzbbd.b("", e);
         return null;
      }

      return rating;
   }

   public final CharSequence h() {
      CharSequence text;
      try {
         text = this.a.k();
      } catch (RemoteException e) {
         zzbbd.b("", e);
         text = null;
      }

      return text;
   }

   public final CharSequence i() {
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
    * Returns the same VideoController on every call. A non-null m() result is passed to d.a again
    * each time; on null or failure, d is returned as it was last set.
    */
   public final VideoController j() {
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
    * Hands the wrapper from n() to the superclass, or null when the remote call fails.
    */
   protected final Object a() {
      return this.k();
   }
}
