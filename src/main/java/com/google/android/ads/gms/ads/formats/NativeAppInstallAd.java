package com.google.android.ads.gms.ads.formats;

/**
 * A native ad that promotes an app.
 */
public abstract class NativeAppInstallAd extends NativeAd {
}
