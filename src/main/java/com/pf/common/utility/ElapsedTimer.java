package com.pf.common.utility;

import android.os.SystemClock;

/**
 * A stopwatch that can be paused: the time it has run since it was made (started) or reset,
 * without the pauses.
 */
public final class ElapsedTimer {
    private long elapsed;
    private long startedAt;
    private boolean running;

    public ElapsedTimer() {
        start();
    }

    /** Runs on from where it was paused; nothing changes while it runs. */
    public void start() {
        if (!running) {
            startedAt = SystemClock.elapsedRealtime();
            running = true;
        }
    }

    public void pause() {
        if (running) {
            elapsed += SystemClock.elapsedRealtime() - startedAt;
            running = false;
        }
    }

    /** Back to zero, paused. */
    public void reset() {
        elapsed = 0;
        running = false;
    }

    /** The time run so far, in milliseconds. */
    public long getElapsed() {
        return running ? elapsed + SystemClock.elapsedRealtime() - startedAt : elapsed;
    }
}
