package com.google.android.ads.gms.internal.ads;

import android.view.MotionEvent;

/**
 * Told when a native ad's media view is clicked (a()) or touched (a(MotionEvent)).
 */
interface zzacb {
    void a();

    void a(MotionEvent motionEvent);
}
