// Stand-in for the ad SDK's native ad (ads are not rebuilt here): never loaded, never available.
package com.pfAD;

public class NativeAd {
    public boolean isLoaded() {
        return false;
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean shouldReload() {
        return false;
    }
}
