/*
 * Runnable that calls l, k, then n on the owner's field n when non-null, then calls
 * zzabu.access$2900 with null.
 */
package com.google.android.ads.gms.internal.ads;

final class o implements Runnable {
    private final zzabu a;

    o(zzabu owner) {
        super();
        this.a = owner;
    }

    @Override
    public final void run() {
        if(a.n != null) {
            a.n.l();
            a.n.k();
            a.n.n();
        }
        zzabu.access$2900(a, null);
    }
}
