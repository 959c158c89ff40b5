package com.google.android.ads.gms.internal.ads;

/**
 * The values of zzvs field 2, written as their numbers (0, 1 and 1000).
 */
public enum zzvc {
    a(0),
    b(1),
    c(1000);

    private final int number;

    zzvc(int number) {
        this.number = number;
    }

    public final int a() {
        return number;
    }

    /** The value of a number, or null for a number that has none. */
    public static zzvc a(int number) {
        for (zzvc value : values()) {
            if (value.number == number) {
                return value;
            }
        }
        return null;
    }
}
