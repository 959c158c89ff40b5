/*
 * zzacb callback bound to a zzabw: a() passes "_videoMediaView" to the owner's c, while the
 * MotionEvent overload does nothing.
 */
package com.google.android.ads.gms.internal.ads;

import android.view.MotionEvent;

final class p implements zzacb {
    private final zzabw a;

    p(zzabw owner) {
        super();
        this.a = owner;
    }

    @Override
    public final void a() {
        a.c("_videoMediaView");
    }

    @Override
    public final void a(final MotionEvent motionEvent) {
    }
}
