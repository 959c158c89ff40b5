/*
 * Runs a callback once after a fixed delay, where the countdown can be paused and resumed on a
 * Handler. remnantTime holds the time still to wait: resume posts the task with it, pause
 * subtracts the elapsed time and removes the task, and stop or firing restores the full delay.
 * Nothing runs until resume is first called.
 */
package com.pf.common.utility;

import android.os.Handler;

/**
 * This class is not thread-safe, just like Timer. The caller should make sure that operations to the same class is in the
 * same thread.
 * 
 */
public class PausableTimer {
    final private long delayTime; // in milliseconds
    private long startTime; // in milliseconds
    /**
     * Set to delayTime by the constructor's reset; it is never negative after that.
     */
    private long remnantTime = -1; // in milliseconds
    private boolean running;
    private Runnable callback;
    /**
     * A no-argument Handler binds to the creating thread's Looper, so the timer must be built on a
     * thread that has one, and the callback runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            logMessage("task triggered!");
            // Reset runs before the callback, so the callback can call resume to start a fresh
            // full-length countdown.
            reset();
            if (callback != null) {
                callback.run();
            }
        }
    };

    public PausableTimer(long delayTimeInMillSeconds) {
        this.delayTime = delayTimeInMillSeconds;
        log("delayTime=" + delayTimeInMillSeconds);
        reset();
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void resume() {
        log("resume task mRemnantTime=" + remnantTime);
        schedule();
    }

    private void schedule() {
        startTime = System.currentTimeMillis();
        if (remnantTime >= 0) {
            // Removing any pending post first stops a repeated resume from queuing the task twice;
            // a resume while running restarts the unchanged remnantTime from now.
            cancelTask();
            handler.postDelayed(task, remnantTime);
            running = true;
        } else {
            Log.e("RunnableTimer", "mRemnantTime=" + remnantTime + " < 0");
        }
    }

    public void pause() {
        if (!running) {
            return;
        }
        running = false;
        // Example: delay 1000, resumed at t=0 and paused at t=300, leaves 700, which the next
        // resume posts.
        final long passTime = System.currentTimeMillis() - startTime;
        remnantTime = Math.max(0, remnantTime - passTime); // Avoid remnantTime <0
        log("pause mRemnantTime=" + remnantTime);
        cancelTask();
    }

    public void stop() {
        // After stop, the next resume waits the full delayTime again.
        cancelTask();
        reset();
        log("stop");
    }

    private void cancelTask() {
        handler.removeCallbacks(task);
    }

    private void reset() {
        remnantTime = delayTime;
        running = false;
    }

    private static void log(String message) {
    }

    static void logMessage(String message) {
        log(message);
    }
}
