/*
 * Measures time in milliseconds across several start/stop spans, adding each span to a running
 * total. It starts running when constructed.
 */
package com.pf.common.utility;

public class Stopwatch {
    private long startTime = 0;
    private long accumulated = 0;
    private boolean running = false;

    public Stopwatch() {
        start();
    }

    public void start() {
        if (running == false) {
            startTime = System.currentTimeMillis();
            running = true;
        }
    }

    public void stop() {
        if (running) {
            long nowTime = System.currentTimeMillis();
            long deltaTime = nowTime - startTime;
            accumulated += deltaTime;
            running = false;
        }
    }

    /**
     * Stops the stopwatch and zeroes the total; start() must be called before anything more is
     * measured.
     */
    public void reset() {
        this.running = false;
        this.accumulated = 0;
    }

    /**
     * Also stops the stopwatch, so a later reading adds nothing until start() runs again.
     */
    public long getElapsedMillis() {
        stop();
        return accumulated;
    }
}
