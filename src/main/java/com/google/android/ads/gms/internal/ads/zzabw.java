package com.google.android.ads.gms.internal.ads;

/**
 * A native ad's view holder; p reports a click on its media view under the asset key
 * "_videoMediaView". The ad service is not rebuilt, so no click is sent anywhere.
 */
final class zzabw {
    /** The key of the asset clicked last. */
    private String a;

    final void c(String assetKey) {
        a = assetKey;
    }
}
