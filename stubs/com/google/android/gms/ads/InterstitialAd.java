// Stand-in for the mobile ads SDK (ads are not rebuilt here): no ad network is reached, so an
// interstitial never loads; each load tells the listener "no fill", on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /** No ad is ever asked for, so the unit does not matter. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public void show() {
    }
}
