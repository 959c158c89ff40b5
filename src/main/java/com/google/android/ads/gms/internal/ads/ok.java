/*
 * Implements zzbrh for zzbml, adding only a no-argument constructor.
 */
package com.google.android.ads.gms.internal.ads;

final class ok implements zzbrh<zzbml> {
    ok() {
        super();
    }
}
