package com.google.android.ads.gms.ads.reward;

/**
 * Hears that an ad's metadata changed; does nothing unless overridden.
 */
public abstract class AdMetadataListener {
    public void a() {
    }
}
