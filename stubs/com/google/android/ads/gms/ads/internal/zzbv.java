// Stand-in for the ads engine's registry of shared parts (the ad service is not rebuilt here): the
// two that the HTTP assets cache client asks for, a clock (l()) and the looper its service
// connections are told on (u()).
package com.google.android.ads.gms.ads.internal;

import android.os.Looper;
import android.os.SystemClock;

public final class zzbv {
    private static final Clock CLOCK = new Clock();
    private static final Loopers LOOPERS = new Loopers();

    private zzbv() {
    }

    public static Clock l() {
        return CLOCK;
    }

    public static Loopers u() {
        return LOOPERS;
    }

    /** The time since boot. */
    public static final class Clock {
        /** Milliseconds since boot, sleep included. */
        public long b() {
            return SystemClock.elapsedRealtime();
        }
    }

    /** The engine's loopers. */
    public static final class Loopers {
        /** The main looper. */
        public Looper a() {
            return Looper.getMainLooper();
        }
    }
}
