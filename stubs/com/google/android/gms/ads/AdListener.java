// Stand-in for the mobile ads SDK (ads are not rebuilt here): what an ad tells; each call does nothing
// unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
