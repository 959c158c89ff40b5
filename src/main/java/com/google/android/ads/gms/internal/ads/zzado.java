/*
 * Proxy for the INativeAdViewHolderDelegateCreator descriptor; it passes the remote binder and
 * descriptor to zzew and declares no calls.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;

public final class zzado extends zzew implements zzadn {
   zzado(IBinder remote) {
      super(remote, "com.google.android.ads.gms.ads.internal.formats.client.INativeAdViewHolderDelegateCreator");
   }
}
