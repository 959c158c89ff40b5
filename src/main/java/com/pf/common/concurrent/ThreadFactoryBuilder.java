/*
 * Collects a name, a prefix flag and an optional Android priority, and build snapshots these
 * values into a PriorityThreadFactory. That factory delegates naming to NamedThreadFactory and,
 * when a priority was set, wraps each runnable so the new thread sets its own priority before
 * running it. Changing the builder afterwards does not affect factories already built.
 */
package com.pf.common.concurrent;

import android.os.Process;

import com.pf.common.base.Preconditions2;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactoryBuilder {
    private String threadName;
    private boolean namePrefixed;
    private boolean priorityEnabled;
    /**
     * This is applied only after setPriority has been called; otherwise the runnable is not
     * wrapped.
     */
    private int priority = Process.THREAD_PRIORITY_DEFAULT;

    /**
     * setName leaves namePrefixed as it is, so after setPrefixedName has been called, the last
     * string given is still used as a prefix.
     */
    public ThreadFactoryBuilder setName(String name) {
        this.threadName = Preconditions2.checkNotNull(name);
        return this;
    }

    public ThreadFactoryBuilder setPrefixedName(String prefix) {
        this.threadName = Preconditions2.checkNotNull(prefix);
        this.namePrefixed = true;
        return this;
    }

    public ThreadFactoryBuilder setPriority(int priority) {
        this.priority = priority;
        this.priorityEnabled = true;
        return this;
    }

    public ThreadFactory build() {
        return new PriorityThreadFactory(this);
    }

    private static final class PriorityRunnable implements Runnable {
        private final Runnable delegate;
        private final int priority;

        private PriorityRunnable(Runnable delegate, int priority) {
            this.delegate = delegate;
            this.priority = priority;
        }

        @Override
        public void run() {
            // Process.setThreadPriority without a thread id changes the calling thread. That is
            // why the priority is set here, on the new thread, rather than in newThread, which
            // runs on the creating thread.
            Process.setThreadPriority(priority);
            delegate.run();
        }
    }

    private static final class PriorityThreadFactory implements ThreadFactory {
        private final boolean priorityEnabled;
        private final int priority;
        private final ThreadFactory factory;

        private PriorityThreadFactory(ThreadFactoryBuilder builder) {
            this.priorityEnabled = builder.priorityEnabled;
            this.priority = builder.priority;
            this.factory = builder.namePrefixed
                    ? NamedThreadFactory.withPrefix(builder.threadName)
                    : NamedThreadFactory.withName(builder.threadName);
        }

        @Override
        public Thread newThread(Runnable r) {
            r = priorityEnabled ? new PriorityRunnable(r, priority) : r;
            return factory.newThread(r);
        }
    }
}
