package com.google.android.ads.gms.ads.formats;

/**
 * A native ad of general content.
 */
public abstract class NativeContentAd extends NativeAd {
}
