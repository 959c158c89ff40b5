package com.pf.common.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.android.SafeHandler;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Pairs an executor with an RxJava scheduler.
 */
public class SchedulerBase {
    private final Executor executor;
    private final Scheduler scheduler;

    /**
     * Create a scheduler that takes a HandlerThread as its thread model.
     *
     * @param threadName Name of the HandlerThread.
     */
    public static HandlerScheduler create(String threadName) {
        return createWithCallback(threadName, Process.THREAD_PRIORITY_DEFAULT, null);
    }

    /**
     * Create a scheduler that takes a HandlerThread as its thread model.
     *
     * @param threadName Name of the HandlerThread.
     * @param threadPriority the priority of the thread
     * @param callback callback for processing messages
     */
    public static HandlerScheduler createWithCallback(String threadName, int threadPriority,
            Handler.Callback callback) {
        HandlerThread thread = new HandlerThread(threadName, threadPriority);
        // The thread must be started first, because HandlerThread.getLooper returns null for a
        // thread that is not alive.
        thread.start();

        // Nothing here quits the thread; it lives as long as its looper runs.
        return new HandlerSchedulerImpl(new SafeHandler(thread.getLooper(), callback));
    }

    private SchedulerBase(Executor executor, Scheduler scheduler) {
        this.executor = executor;
        // With no scheduler given, Rx work goes through the same executor, so both paths run tasks
        // in the same place.
        this.scheduler = (scheduler != null) ? scheduler : Schedulers.from(this.executor);
    }

    /**
     * HandlerScheduler's constructor is private, so instances come only from the create methods.
     */
    private static class HandlerSchedulerImpl extends HandlerScheduler {
        private HandlerSchedulerImpl(Handler handler) {
            super(handler);
        }
    }

    public static class HandlerScheduler extends ScheduledSchedulerWrapper {
        final Handler handler;

        public Handler getHandler() {
            return handler;
        }

        private HandlerScheduler(Handler handler) {
            // The executor and the Rx scheduler both post to the same looper, so they share one
            // thread.
            super(new HandlerExecutorService(handler), AndroidSchedulers.from(handler.getLooper()));
            this.handler = handler;
        }
    }

    public static class ScheduledSchedulerWrapper extends ListeningSchedulerWrapper {
        private ScheduledSchedulerWrapper(ScheduledExecutorService executor, Scheduler scheduler) {
            super(executor, scheduler);
        }
    }

    public static class ListeningSchedulerWrapper extends SchedulerBase {
        final ListeningExecutorService listeningExecutor;

        private ListeningSchedulerWrapper(ExecutorService executor, Scheduler scheduler) {
            super(executor, scheduler);
            // This is a ListenableFuture-returning view over the same executor, not a second
            // executor.
            this.listeningExecutor = MoreExecutors.listeningDecorator(executor);
        }
    }
}
