/*
 * Thread pool that accepts only NetworkTask instances and keeps a current priority shared with its
 * PriorityTaskQueue. execute() records each task as pending. When the task outranks the current
 * priority, execute raises the priority and pauses pending tasks below it. afterExecute() drops
 * finished tasks from pending, switches to the highest pending level (or LOW when none is pending)
 * once nothing at the current level remains, and requeues tasks that stopped because they were
 * paused. One ReentrantLock guards the pending set and the priority.
 */
package com.pf.common.network;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

final class PriorityThreadPool extends ThreadPoolExecutor {
    /**
     * Starts at LOW, the level both the pool and its queue use until a task of higher priority
     * arrives.
     */
    private
    NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.LOW;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Tasks submitted and not yet finished; paused tasks stay here, so they still count while
     * waiting to be requeued.
     */
    private final Set<Runnable> pending = new HashSet<>();
    private final PriorityTaskQueue queue;

    public static PriorityThreadPool create(
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            ThreadFactory threadFactory) {
        PriorityTaskQueue queue = new PriorityTaskQueue();
        return new PriorityThreadPool(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, threadFactory);
    }

    private PriorityThreadPool(
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            PriorityTaskQueue queue,
            ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, threadFactory);
        this.queue = queue;
        queue.setPriority(priority);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        lock.lock();
        try {
            // The cast holds because execute rejects anything that is not a NetworkTask.
            NetworkTask task = (NetworkTask) r;
            if (!task.wasAbortedByPause()) {
                pending.remove(r);
            }
            // Switch to the highest pending priority once no pending task holds the current one.
            boolean high = true;
            NetworkTaskManager.TaskPriority highestPriority = NetworkTaskManager.TaskPriority.LOW;
            for (Runnable pendingR : pending) {
                NetworkTask pendingTask = (NetworkTask) pendingR;
                if (pendingTask.getPriority() == priority) {
                    high = false;
                } else if (highestPriority.compareTo(pendingTask.getPriority()) > 0) {
                    continue;
                } else {
                    highestPriority = pendingTask.getPriority();
                }
            }
            if (high && highestPriority != priority) {
                setPriority(highestPriority);
            }
            // A paused task is put back into the queue.
            if (task.wasAbortedByPause()) {
                // The task is resumed and offered straight to the queue without going through
                // execute, so it stays in pending once and is not added again.
                task.resume();
                if (!queue.offerTask(task)) {
                    // If the queue refuses the task, it is failed rather than left waiting.
                    task.fail(new RejectedExecutionException("offer task queue failed"));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void execute(Runnable command) {
        if (command instanceof NetworkTask) {
            lock.lock();
            try {
                NetworkTask task = (NetworkTask) command;
                pending.add(task);
                NetworkTaskManager.TaskPriority previous = priority;
                // Only a strictly higher priority raises the level; a task at or below the current
                // level is simply queued.
                if (priority.compareTo(task.getPriority()) < 0) {
                    setPriority(task.getPriority());
                    // Runs after pending.add, but the new task sits at the raised level, so it is
                    // not paused itself.
                    pauseLowerPriorityTasks();
                }
                try {
                    super.execute(task);
                } catch (RejectedExecutionException e) {
                    // A refused task leaves pending and the earlier priority returns.
                    pending.remove(task);
                    if (priority != previous) {
                        setPriority(previous);
                    }
                    throw e;
                }
            } finally {
                lock.unlock();
            }
        } else {
            throw new IllegalArgumentException("Runnable must be NetworkTask instance");
        }
    }

    /**
     * Cancels every pending task under the lock, allowing interruption of tasks already running.
     */
    void pauseAll() {
        lock.lock();
        try {
            for (Runnable r : pending) {
                NetworkTask task = (NetworkTask) r;
                task.cancel(true);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called from execute with the lock held, right after priority has been raised.
     */
    private void pauseLowerPriorityTasks() {
        for (Runnable r : pending) {
            NetworkTask task = (NetworkTask) r;
            if (task.getPriority().compareTo(priority) < 0) {
                task.pause();
            }
        }
    }

    /**
     * The queue and the field change together, so the queue orders by the same level the pool
     * tracks.
     */
    private void setPriority(NetworkTaskManager.TaskPriority priority) {
        queue.setPriority(priority);
        this.priority = priority;
    }
}
