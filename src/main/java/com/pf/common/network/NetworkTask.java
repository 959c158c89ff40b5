package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.base.Preconditions2;

/**
 * A long running network task that runs on a thread
 * pool. A task can be cancelled manually by {@link #cancel(boolean)} or automatically when the
 * {@link android.app.Activity Activity} that it is bound to is destroyed.
 */
abstract class NetworkTask<Result> implements Runnable {

    private final SettableFuture<Result> future = SettableFuture.create();
    /**
     * Taken when the task is built, not when it starts running.
     */
    private final long startNanos = System.nanoTime();
    private final NetworkTaskManager.TaskPriority priority;
    /**
     * Volatile because pause and resume are called from threads other than the one running
     * compute.
     */
    private volatile boolean paused;
    private volatile boolean abortedByPause;

    /**
     * Constructor setting priority
     */
    NetworkTask(NetworkTaskManager.TaskPriority priority) {
        this.priority = Preconditions2.checkNotNull(priority, "priority must not be null");
    }

    /**
     * Checking first means a task cancelled or paused while queued does no work. A pause leaves
     * the future unset so the task can be resumed and run again. Any other throwable goes to
     * setException, which has no effect on a future that is already cancelled.
     */
    @Override
    public final void run() {
        try {
            checkAbort();
            Result result = compute();
            future.set(result);
            return;
        } catch (AbortByPausedException e) {
            abortedByPause = true;
            return;
        } catch (Throwable t) {
            future.setException(t);
        }
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    final boolean fail(Throwable t) {
        return future.setException(t);
    }

    final NetworkTaskManager.TaskPriority getPriority() {
        return priority;
    }

    protected abstract Result compute();

    public final ListenableFuture<Result> getFuture() {
        return future;
    }

    /**
     * Called from compute at points where stopping is allowed. Cancellation is checked before
     * pause.
     */
    void checkAbort() {
        if (future.isCancelled()) {
            throw new AbortByDoneException();
        }
        if (paused) {
            throw new AbortByPausedException();
        }
    }

    final void pause() {
        paused = true;
    }

    final boolean wasAbortedByPause() {
        return abortedByPause;
    }

    // Prepares this task to run again after being paused
    void resume() {
        paused = false;
        abortedByPause = false;
    }

    final long getStartNanos() {
        return startNanos;
    }

    static final class AbortByDoneException extends AbortException {}

    static final class AbortByPausedException extends AbortException {}

    private static class AbortException extends RuntimeException {}
}
