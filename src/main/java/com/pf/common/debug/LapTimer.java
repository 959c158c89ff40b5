/*
 * Logs, under the given tag, the milliseconds since the previous lap (or since construction for
 * the first lap), then restarts the lap.
 */
package com.pf.common.debug;

import com.pf.common.utility.Log;

import java.util.concurrent.TimeUnit;

public class LapTimer {
    private long lastNanos = System.nanoTime();

    private final String tag;

    public LapTimer(String tag) {
        this.tag = tag;
    }

    public void lap(String message){
        long cur = System.nanoTime();
        Log.d(tag, message + " " + TimeUnit.NANOSECONDS.toMillis(cur - lastNanos) );
        lastNanos = cur;
    }
}
