/*
 * Runs queued tasks on the calling thread, in poll order, until the queue is empty.
 */
package com.pf.common.concurrent;

import java.util.Queue;

public final class QueueDrainer {

    public static void drain(final Queue<Runnable> queue) {
        Runnable runnable;
        // Tasks enqueued while draining also run, because polling continues until poll returns
        // null.
        while ((runnable = queue.poll()) != null) {
            runnable.run();
        }
    }
}
