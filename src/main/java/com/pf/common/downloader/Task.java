/*
 * Base for a download unit that is both a Runnable and a ListenableFuture<File>. run() calls
 * onBeforeDownload and download under a per-task lock at the configured thread priority, then
 * completes the inner SettableFuture with the target file or the failure. Subclasses call
 * checkAborted during download, so pause(), stop() or completion from outside end the work through
 * AbortException subclasses, which run() maps to outcomes. getOrderKey combines the Priority
 * prefix with the creation time into one sort key.
 */
package com.pf.common.downloader;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Log;

import java.io.File;
import java.net.URI;

abstract class Task extends ForwardingListenableFuture<File> implements Runnable {
    /**
     * Set when the class is initialised; getOrderKey measures each task's creation time from this
     * point.
     */
    private static final long processStartNanos = System.nanoTime();
    private final long createdNanos = System.nanoTime();
    /**
     * delegate() returns this future, so get, cancel and listeners on the task all act on it.
     */
    private final SettableFuture<File> resultFuture = SettableFuture.create();
    private final Object lock = new Object();
    private final Object key;
    private final URI downloadUri;
    private final File downloadTarget;
    private final Priority priority;
    private volatile boolean paused;
    private volatile boolean pauseAcknowledged;
    private volatile boolean stopped;
    private volatile double progress;
    private int threadPriority;

    Task(TaskBuilder builder) {
        key = builder.key;
        downloadUri = builder.downloadUri;
        downloadTarget = builder.downloadTarget;
        priority = builder.priority;
        this.threadPriority = builder.threadPriority;
    }

    @Override
    public final synchronized void run() {
        synchronized (lock) {
            executeWithThreadPriority();
        }
    }

    private final void executeWithThreadPriority() {
        // A cancelled or already completed task is never run again.
        if (isDone()) {
            return;
        }
        // Switches this pool thread to the task's priority, and the finally block restores it so
        // the thread's next task starts from its old priority.
        final int originalThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        if (originalThreadPriority != threadPriority) {
            Log.d("Task", "Change thread priority to " + threadPriority);
            android.os.Process.setThreadPriority(threadPriority);
        }
        long startNanos = System.nanoTime();
        // The flags are cleared on each run, so a task that was paused or stopped can be run
        // again.
        resetFlags();
        try {
            onBeforeDownload();
            download(downloadUri, downloadTarget);
            resultFuture.set(downloadTarget);
        } catch (AbortByDoneException abort) {
            Log.d("Task", "Task already done. key=" + key);
        }  catch (AbortByPausedException abort) {
            Log.d("Task", "Task paused. key=" + key);
            pauseAcknowledged = true;
        } catch (AbortByStoppedException abort) {
            Log.d("Task", "Task stopped. key=" + key);
        } catch (AbortByFinishedException abort) {
            Log.d("Task", "Task finished. key=" + key);
            resultFuture.set(downloadTarget);
        } catch (Throwable t) {
            Log.d("Task", "Task failed. key=" + key + ", downloadUri=" + downloadUri, t);
            resultFuture.setException(t);
        } finally {
            if (originalThreadPriority != threadPriority) {
                Log.d("Task", "Revert thread priority to " + originalThreadPriority);
                android.os.Process.setThreadPriority(originalThreadPriority);
            }
        }
    }

    void onBeforeDownload() throws Exception {
    }

    abstract void download(URI downloadUri, File downloadTarget) throws Exception;

    abstract int getRetryCount();

    final void checkAborted() {
        // The checks run in this order, so a paused task reports paused even if it is also stopped
        // or done.
        if (paused) {
            throw new AbortByPausedException();
        }
        if (stopped) {
            throw new AbortByStoppedException();
        }
        if (isDone()) {
            throw new AbortByDoneException();
        }
    }

    static RuntimeException newFinishedAbort() {
        return new AbortByFinishedException();
    }

    @Override
    protected final ListenableFuture<File> delegate() {
        return resultFuture;
    }

    public final double getProgress() {
        return progress;
    }

    final void setProgress(double progress) {
        this.progress = progress;
    }

    final long getOrderKey() {
        // Example: a FOREGROUND task created 5 ms after class load gets 10^16 + 5,000,000. A
        // BACKGROUND task created at the same time gets 2*10^16 + 5,000,000, so foreground keys
        // stay lower unless creation times differ by 10^16 ns.
        return priority.prefix + (createdNanos - processStartNanos);
    }

    private void resetFlags() {
        paused = false;
        pauseAcknowledged = false;
        stopped = false;
    }

    final void pause() {
        paused = true;
    }

    final boolean isPauseAcknowledged() {
        return pauseAcknowledged;
    }

    final Object getKey() {
        return key;
    }

    final void stop() {
        stopped = true;
    }

    final void syncWithRun() {
        // The empty block returns only after any run() that holds lock has finished.
        synchronized (lock) {}
    }

    static class TaskBuilder {
        private static final Object defaultKey = new Object();
        private final URI downloadUri;
        private final File downloadTarget;
        /**
         * setKey(null) falls back to this shared object, so all unkeyed tasks share one key.
         */
        private Object key = defaultKey;
        private Priority priority = Priority.FOREGROUND;
        private int threadPriority = 0;

        TaskBuilder(URI downloadUri, File downloadTarget) {
            this.downloadUri = Preconditions2.checkNotNull(downloadUri, "downloadUri == null");
            this.downloadTarget = Preconditions2.checkNotNull(downloadTarget, "downloadTarget == null");
        }

        final TaskBuilder setKey(Object key) {
            this.key = key == null ? defaultKey : key;
            return this;
        }

        final TaskBuilder setPriority(Priority priority) {
            this.priority = Preconditions2.checkNotNull(priority, "priority == null");
            return this;
        }

        public TaskBuilder setThreadPriority(int threadPriority) {
            this.threadPriority = threadPriority;
            return this;
        }
    }

    /**
     * Control-flow signals thrown by checkAborted or newFinishedAbort and caught in
     * executeWithThreadPriority; they never become the future's failure.
     */
    static class AbortException extends RuntimeException {
    }

    private static final class AbortByPausedException extends AbortException {
    }

    private static final class AbortByDoneException extends AbortException {
    }

    private static final class AbortByFinishedException extends AbortException {
    }

    private static final class AbortByStoppedException extends AbortException {
    }
}
