/*
 * Implements zzbrh for zzbmy, adding only a no-argument constructor.
 */
package com.google.android.ads.gms.internal.ads;

final class or implements zzbrh<zzbmy> {
    or() {
        super();
    }
}
