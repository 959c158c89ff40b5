/*
 * Implements zzbrh for zzblx, adding only a no-argument constructor.
 */
package com.google.android.ads.gms.internal.ads;

final class od implements zzbrh<zzblx> {

    od() {
        super();
    }
}
