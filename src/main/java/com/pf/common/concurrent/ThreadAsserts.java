/*
 * Provides thread checks built on PfCommon.isMainThread. A failed assertion is logged through
 * Log.wtf with an AssertionError rather than thrown, so execution continues past it.
 */
package com.pf.common.concurrent;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

/**
 * Checks for ensuring that a block of code is executing on a particular thread.
 */
public final class ThreadAsserts {

    public static void assertMainThread() {
        if (isWorkerThread()) {
            Log.wtf("Threads", "", new AssertionError("You must call this method on the main thread."));
        }
    }

    public static void assertWorkerThread() {
        if (isMainThread()) {
            Log.wtf("Threads", "", new AssertionError("You must call this method on a worker thread."));
        }
    }

    public static boolean isMainThread() {
        return PfCommon.isMainThread();
    }

    /**
     * Any thread other than the main thread counts as a worker.
     */
    public static boolean isWorkerThread() {
        return !isMainThread();
    }
}
