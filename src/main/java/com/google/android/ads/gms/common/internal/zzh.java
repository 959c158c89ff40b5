/*
 * Holds two strings, a flag and a fixed int, and exposes the strings and the int through
 * package-private getters.
 */
package com.google.android.ads.gms.common.internal;

public final class zzh {
    private final String b;
    private final String a;
    private final boolean d;
    private final int c;

    public zzh(String text, String otherText, boolean flag, int number) {
        this.b = text;
        this.a = otherText;
        this.d = flag;
        // The passed int is ignored; the stored value is fixed.
        this.c = 129;
    }

    /**
     * Returns the second constructor argument, while b() returns the first.
     */
    final String a() {
        return this.a;
    }

    final String b() {
        return this.b;
    }

    final int c() {
        return this.c;
    }
}
