package com.google.android.ads.gms.internal.ads;

/**
 * A video view that zzabu shows; o calls these three in turn to let it go.
 */
interface zzabv {
    void l();

    void k();

    void n();
}
