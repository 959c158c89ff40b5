/*
 * Runs tasks on a fixed number of threads fed by a TaskQueue and tracks which tasks are running,
 * so that tasks of one key can be favoured, paused or cancelled. Worker threads take from the
 * TaskQueue, while beforeExecute and afterExecute keep the running set up to date. activateKey,
 * cancelKey and executeAll hand that set to the queue. Every access to the running set happens
 * under the TaskQueue's monitor, the same lock its synchronized methods use, so queue contents and
 * running tasks are seen together. A running task that acknowledged a pause is put back in the
 * queue when it returns.
 */
package com.pf.common.downloader;

import com.pf.common.base.Preconditions2;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class KeyedThreadPool extends ThreadPoolExecutor {
    /**
     * Identity-based so two distinct tasks are never merged even if equals() says they match;
     * guarded by the taskQueue monitor.
     */
    private final Set<Runnable> runningTasks = Collections.newSetFromMap(new IdentityHashMap<Runnable, Boolean>());
    private final TaskQueue taskQueue;

    static KeyedThreadPool create(int size, ThreadFactory factory) {
        TaskQueue queue = new TaskQueue(size);
        return new KeyedThreadPool(size, queue, factory);
    }

    private KeyedThreadPool(int size, TaskQueue taskQueue, ThreadFactory threadFactory) {
        // Core and maximum size are equal, so the pool keeps size threads and the zero keep-alive
        // never applies to any of them.
        super(size, size, 0, TimeUnit.MILLISECONDS, taskQueue, threadFactory);
        this.taskQueue = taskQueue;
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // submit() would wrap the task in a future, and afterExecute casts each runnable to Task,
        // so only execute() with Task objects works here.
        throw new UnsupportedOperationException(); // Use execute() instead.
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        throw new UnsupportedOperationException(); // Use execute() instead.
    }

    @Override
    public TaskQueue getQueue() {
        return getTaskQueue();
    }

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        synchronized (taskQueue) {
            runningTasks.add(r);
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        synchronized (taskQueue) {
            runningTasks.remove(r);
            Task task = (Task)r;

            // A paused task goes back through add(), so it lands in the priority queue and runs
            // again later.
            if (task.isPauseAcknowledged()) {
                taskQueue.add(task);
            }
        }
    }

    void activateKey(Object key) {
        synchronized (taskQueue) {
            taskQueue.reactivateKey(key, runningTasks);
        }
    }

    /**
     * Cancels all tasks with matching key, removes them from the queue and returns those not finished yet, whether queued or in progress,
     * allowing a later restart.
     */
    Collection<Runnable> cancelKey(Object key) {
        synchronized (taskQueue) {
            return taskQueue.cancelByKey(Preconditions2.checkNotNull(key, "key == null"), runningTasks);
        }
    }

    void executeAll(Collection<Runnable> notFinished) {
        synchronized (taskQueue) {
            for (Runnable task : notFinished) {
                execute(task);
            }
        }
    }
}
