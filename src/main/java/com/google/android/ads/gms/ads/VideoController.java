package com.google.android.ads.gms.ads;

import com.google.android.ads.gms.internal.ads.zzyp;

/**
 * The controls of an ad's video: an ad holds one and hands it the ad's remote video controller.
 */
public final class VideoController {
    private final Object lock = new Object();
    private zzyp controller;

    public void a(zzyp controller) {
        synchronized (lock) {
            this.controller = controller;
        }
    }
}
