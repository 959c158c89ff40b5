package com.google.android.ads.gms.ads.formats;

/**
 * A native ad drawn from a publisher's own template.
 */
public interface NativeCustomTemplateAd {
}
