/*
 * Exception type that can carry a zzp, which only the zzp constructor sets and is null otherwise.
 * It also holds a long filled in later through the package-private a(long).
 */
package com.google.android.ads.gms.internal.ads;

public class zzae extends Exception {
   private final zzp zzbj;
   private long zzad;

   public zzae() {
      this.zzbj = null;
   }

   public zzae(String message) {
      super(message);
      this.zzbj = null;
   }

   public zzae(Throwable cause) {
      super(cause);
      this.zzbj = null;
   }

   public zzae(zzp adRequest) {
      this.zzbj = adRequest;
   }

   final void a(long timestamp) {
      this.zzad = timestamp;
   }
}
