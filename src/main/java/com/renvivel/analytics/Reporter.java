package com.renvivel.analytics;

import com.torletro.uma.UMA;
import com.torletro.uma.countly.CountlySdk;

/**
 * Sends analytics records to UMA and keeps the analytics session open while anything that counts
 * as a visit (a screen, a browser tab) is showing: the first begin() starts the session and the
 * end() that balances the last one ends it.
 */
public final class Reporter {
    private static int openCount;

    private Reporter() {
    }

    public static void report(SessionInfo info) {
        UMA.logEvent(info.getLaunchId(), info.getExtras(), 1);
    }

    public static synchronized void begin() {
        openCount++;
        if (openCount == 1) {
            CountlySdk.InstanceHolder.get().beginSession();
        }
    }

    /** An end() without a matching begin() is ignored. */
    public static synchronized void end() {
        if (openCount <= 0) {
            return;
        }
        openCount--;
        if (openCount == 0) {
            CountlySdk.InstanceHolder.get().endSession();
        }
    }
}
