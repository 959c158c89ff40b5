/*
 * Snapshots a zzadb into a NativeAd.Image. The constructor makes the three remote calls once, in
 * order, and stores a Drawable, a Uri and a double in final fields. The getters then return those
 * fields without any further binder traffic. Each call sits in its own try block, so one
 * RemoteException does not stop the others.
 */
package com.google.android.ads.gms.internal.ads;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;

import com.google.android.ads.gms.ads.formats.NativeAd;
import com.google.android.ads.gms.dynamic.IObjectWrapper;
import com.google.android.ads.gms.dynamic.ObjectWrapper;

@zzark
public final class zzade extends NativeAd.Image {
   private final Drawable b;
   private final Uri c;
   private final double d;
   private final zzadb a;

   public zzade(zzadb image) {
      this.a = image;
      // Stays null when the wrapper is null or the remote call fails.
      Drawable drawable = null;

      try {
         IObjectWrapper wrapper = this.a.a();
         if (wrapper != null) {
            drawable = (Drawable)ObjectWrapper.a(wrapper);
         }
      } catch (RemoteException e) {
         zzbbd.b("", e);
      }

      this.b = drawable;
      Uri uri = null;

      try {
         uri = this.a.b();
      } catch (RemoteException e) {
         zzbbd.b("", e);
      }

      this.c = uri;
      // Default for the double. A RemoteException from c() leaves d at 1.0, while b and c keep
      // whatever their own calls produced.
      double value = 1.0D;

      try {
         value = this.a.c();
      } catch (RemoteException e) {
         zzbbd.b("", e);
      }

      this.d = value;
   }

   @Override
   public final Drawable a() {
      return this.b;
   }

   @Override
   public final Uri b() {
      return this.c;
   }

   @Override
   public final double c() {
      return this.d;
   }
}
