/*
 * Adapts an Android Handler into a ScheduledExecutorService. execute and both schedule methods
 * funnel into postDelayed, which posts the runnable, passed through wrap, to the handler's queue
 * and throws if the post is refused. Scheduled work is first turned into a RunnableFuture by
 * AbstractExecutorService.newTaskFor, so the returned HandlerScheduledFuture reads its result and
 * cancellation from the task that actually runs. The service has no lifecycle: isShutdown and
 * isTerminated always report false, while shutdown, repeating schedules and awaitTermination throw
 * UnsupportedOperationException. mainThreadExecutor returns one shared instance bound to the main
 * looper.
 */
package com.pf.common.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.pf.common.base.Preconditions2;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An {@link java.util.concurrent.ExecutorService} that delegates the execution of {@code Runnable}
 * Tasks to a {@link android.os.Handler}.
 */
public class HandlerExecutorService extends AbstractExecutorService implements ScheduledExecutorService {

    /**
     * Every post goes through this handler, so all tasks run on its looper's thread.
     */
    protected final Handler handler;

    public HandlerExecutorService(Looper looper) {
        // The Handler is created here and bound to the given looper's thread.
        this(new Handler(Preconditions2.checkNotNull(looper, "looper == null")));
    }

    public HandlerExecutorService(Handler handler) {
        this.handler = Preconditions2.checkNotNull(handler, "handler == null");
    }

    /**
     * @return an executor service that executes its tasks on Android's main thread.
     **/
    public static HandlerExecutorService mainThreadExecutor() {
        return InstanceHolder.instance;
    }

    /**
     * Executes command on the thread associated with the {@link #handler}.
     *
     * @param command the task to execute
     */
    @Override
    public final void execute(Runnable command) {
        // A zero delay still enqueues the command behind messages already queued, so it is not run
        // inline, even when called on the handler's thread.
        postDelayed(Preconditions2.checkNotNull(command, "command == null"), 0);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // The task completes with null. Posting the RunnableFuture rather than the bare command
        // lets the returned future see completion, failure and cancellation.
        RunnableFuture<Void> task = newTaskFor(command, null);
        return scheduleTask(task, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        RunnableFuture<V> task = newTaskFor(callable);
        return scheduleTask(task, delay, unit);
    }

    private <V> ScheduledFuture<V> scheduleTask(RunnableFuture<V> task, long delay, TimeUnit unit) {
        // The handler works in milliseconds and toMillis truncates, so 900 microseconds becomes a
        // delay of 0.
        postDelayed(task, unit.toMillis(delay));
        // The future is built only after the post succeeds. A refused post throws before any
        // future is returned.
        return new HandlerScheduledFuture<>(task, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdown() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Runnable> shutdownNow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    protected void postDelayed(Runnable runnable, long delayInMillis) {
        // Handler.postDelayed returns false when the message cannot be queued, for example when
        // its looper is quitting. That case surfaces as IllegalStateException instead of a
        // silently dropped task.
        if (!handler.postDelayed(wrap(runnable), delayInMillis))
            throw new IllegalStateException();
    }

    /**
     * Because execute is final, subclasses customise posting here. Every execute and schedule call
     * passes through this method, and by default the runnable is returned unchanged.
     */
    protected Runnable wrap(Runnable runnable) {
        return runnable;
    }

    /**
     * A {@link ScheduledFuture} that delegates to a {@link Future} and reports the delay
     * it was scheduled with.
     *
     * @param <V> The type of the task's result
     */
    private static class HandlerScheduledFuture<V> implements ScheduledFuture<V> {

        private final Future<V> future;
        /**
         * This is fixed at creation. getDelay reports the original delay and does not count down
         * as time passes.
         */
        private final long delayNanos;

        private HandlerScheduledFuture(Future<V> future, long delay, TimeUnit unit) {
            this.future = Preconditions2.checkNotNull(future);
            this.delayNanos = unit.toNanos(delay);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return future.get();
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return future.get(timeout, unit);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // For example, a 2 second delay is stored as 2,000,000,000 ns and reads back as 2000
            // in MILLISECONDS.
            return unit.convert(delayNanos, TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            return compareDelay(o);
        }

        public int compareDelay(Delayed o) {
            if (o == this)
                return 0;
            long y = o.getDelay(TimeUnit.NANOSECONDS);
            // Explicit comparisons are used instead of subtraction, so extreme delays cannot
            // overflow a long. For example, 5 ms against 10 ms gives -1.
            return delayNanos < y ? -1 : delayNanos > y ? 1 : 0;
        }
    }

    private static final class InstanceHolder {
        /**
         * The holder defers creating the instance until mainThreadExecutor first reads it, and
         * class initialisation guarantees it is created only once.
         */
        static final HandlerExecutorService instance = new HandlerExecutorService(Looper.getMainLooper());
    }
}
