// Stand-in for the Audience Network ad SDK (ads are not rebuilt here): no ad network is reached,
// so an interstitial never loads; each load tells the listener so, on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, new AdError("No ad network is reached"));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
