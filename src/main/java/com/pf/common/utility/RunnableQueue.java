/*
 * Holds runnables in insertion order and returns an integer id for each, so a caller can later
 * drop a particular entry or run the newest one. Ids come from a counter that only increases, and
 * removal looks for one matching id starting from the newest end. Calls must come from one thread,
 * since there is no locking.
 */
package com.pf.common.utility;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import com.pf.common.base.Preconditions2;

/**
 * Runnable 의 순서를 보장한다.
 * NOT thread-safe!
 */
public final class RunnableQueue {
    private final Deque<IdRunnable> entries = new ArrayDeque<IdRunnable>();
    /**
     * Ids start at 0 and go up by one per enqueue; they are never reused by removal.
     */
    private int nextId;

    public RunnableQueue() {
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int enqueue(Runnable runnable) {
        int id = nextId++;
        IdRunnable r = new IdRunnable(Preconditions2.checkNotNull(runnable), id);

        entries.addLast(r);
        return id;
    }

    /**
     * Runs the newest entry, not the oldest. The entry is removed before running. On an empty
     * queue, ArrayDeque.removeLast throws NoSuchElementException.
     */
    public void runLast() {
        Runnable r = entries.removeLast().runnable;
        r.run();
    }

    /**
     * @param id same as returned from {@link #enqueue(Runnable)}
     * @return {@code true} if removed item with given id
     */
    public boolean removeById(final int id) {
        return removeMatching(new Matcher() {
            @Override
            public boolean matches(IdRunnable r) {
                return r.id == id;
            }
        });
    }

    /**
     * Walks from newest to oldest and removes only the first match, so at most one entry goes per
     * call.
     */
    private boolean removeMatching(Matcher m) {
        boolean removed = false;
        Iterator<IdRunnable> itr = entries.descendingIterator();
        while (itr.hasNext()) {
            IdRunnable r = itr.next();
            if (m.matches(r)) {
                itr.remove();
                removed = true;
                break;
            }
        }
        return removed;
    }

    private static class IdRunnable {
        private final Runnable runnable;
        private final int id;

        private IdRunnable(Runnable runnable, int id) {
            this.runnable = runnable;
            this.id = id;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Entry [mId=").append(id).append(", mRunnable=").append(runnable).append("]");
            return builder.toString();
        }
    }

    private interface Matcher {
        boolean matches(IdRunnable result);
    }

}
