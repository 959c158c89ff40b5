/*
 * Adapts a zzvt to zzwy by forwarding each a() call to e().
 */
package com.google.android.ads.gms.internal.ads;

@zzark
public final class zzvu extends zzwy {

    private final zzvt a;

    public zzvu(zzvt callback) {
        this.a = callback;
    }

    @Override
    public final void a() {
        a.e();
    }
}
