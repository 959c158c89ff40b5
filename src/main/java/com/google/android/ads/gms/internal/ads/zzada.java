/*
 * Adapts a zzacx attribution binder into a NativeAd.AdChoicesInfo by reading everything once, in
 * the constructor. The string from info.a() is kept in c. Each IBinder entry of info.b() becomes a
 * zzadb, either a local object or a zzadd proxy, which is wrapped in zzade and appended to b.
 * RemoteExceptions never escape construction: they are handed to zzbbd.b and leave defaults
 * behind.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.ads.gms.ads.formats.NativeAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@zzark
public final class zzada extends NativeAd.AdChoicesInfo {
   /**
    * Filled only by the constructor. It stays empty if info.b() throws, because that is the only
    * call in the loop's try block that can raise RemoteException.
    */
   private final List<NativeAd.Image> b = new ArrayList();
   private final zzacx a;
   private String c;

   public zzada(zzacx info) {
      this.a = info;

      try {
         // If this call fails, c is set to an empty string, so a remote error does not leave it
         // null.
         this.c = this.a.a();
      } catch (RemoteException e) {
         zzbbd.b("", e);
         this.c = "";
      }

      try {
         Iterator iterator = info.b().iterator();

         // each entry arrives as a binder; wrap it as a local or remote image
         while(iterator.hasNext()) {
            Object item = iterator.next();
            zzadb image = null;
            // Entries that are not IBinder instances leave image null and are skipped.
            if (item instanceof IBinder) {
               IBinder binder = (IBinder)item;
               if (binder != null) {
                  IInterface local = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.INativeAdImage");
                  if (local instanceof zzadb) {
                     image = (zzadb)local;
                  } else {
                     image = new zzadd(binder);
                  }
               }
            }

            if (image != null) {
               this.b.add(new zzade(image));
            }
         }
      } catch (RemoteException e) {
         zzbbd.b("", e);
      }

   }
}
