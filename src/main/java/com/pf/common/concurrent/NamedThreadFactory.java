/*
 * Builds threads whose names come from the abstract nextName hook, and newThread pairs each
 * runnable with the next name.
 */
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NamedThreadFactory implements ThreadFactory {

    public static ThreadFactory withPrefix(String prefix) {
        class PrefixedThreadFactory extends NamedThreadFactory {
            private final AtomicInteger counter = new AtomicInteger();

            @Override
            protected String nextName() {
                // getAndIncrement is atomic and starts at 0, so concurrent callers get distinct
                // names. For example, the prefix "io-" yields io-0, then io-1.
                return prefix + counter.getAndIncrement();
            }
        }
        return new PrefixedThreadFactory();
    }

    public static ThreadFactory withName(String name) {
        class FixedNameThreadFactory extends NamedThreadFactory {
            @Override
            protected String nextName() {
                // Every thread from this factory gets the identical name.
                return name;
            }
        }
        return new FixedNameThreadFactory();
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, nextName());
    }

    protected abstract String nextName();
}
