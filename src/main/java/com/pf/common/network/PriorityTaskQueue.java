/*
 * Holds network tasks in one PriorityBlockingQueue per TaskPriority value, each ordered by the
 * task's start nanos, and hands out tasks only from the queue of the currently selected priority.
 * Offers route each task by its own priority, while poll, take, peek and element read only the
 * current priority's queue; setPriority switches that queue and wakes every waiter. One
 * ReentrantLock guards all operations, and its notEmpty condition lets take and timed poll sleep
 * until a matching task arrives or the priority changes. Every element is cast to NetworkTask, so
 * offering any other Runnable throws ClassCastException. Size, contains, toArray, drainTo,
 * retainAll and clear span all priorities.
 */
package com.pf.common.network;

import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * an analogue to {@link java.util.concurrent.PriorityBlockingQueue} that handles the various
 * {@link NetworkTaskManager.TaskPriority priorities} of
 * {@link NetworkTask}s
 *
 * Also Note that PriorityTaskQueue relies on {@link NetworkTask#getStartNanos()} for ordering.
 */
final class PriorityTaskQueue implements BlockingQueue<Runnable> {

    /**
     * Selects which per-priority queue the polling methods read; it starts at LOW and changes only
     * through setPriority, under the lock.
     */
    private NetworkTaskManager.TaskPriority currentPriority = NetworkTaskManager.TaskPriority.LOW;
    /**
     * Filled once in the constructor with a queue for every enum value and never altered
     * afterwards, so queueFor returns non-null for any non-null priority.
     */
    private final Map<NetworkTaskManager.TaskPriority, BlockingQueue<Runnable>> queuesByPriority;
    private final ReentrantLock lock;
    /**
     * Signalled by an offer that lands in the current priority's queue, and by setPriority.
     */
    private final java.util.concurrent.locks.Condition notEmpty;
    /**
     * Cached copy of queueFor(currentPriority), read by removeHead and pollHead; setPriority
     * updates both under the lock so they always name the same queue.
     */
    private BlockingQueue<Runnable> currentQueue;

    PriorityTaskQueue() {
        queuesByPriority = new HashMap<NetworkTaskManager.TaskPriority, BlockingQueue<Runnable>>();
        for (NetworkTaskManager.TaskPriority type : NetworkTaskManager.TaskPriority.values()) {
            // The initial capacity of 11 only sizes the backing array; PriorityBlockingQueue is
            // unbounded, so offers to it do not fail for lack of room.
            queuesByPriority.put(type, new PriorityBlockingQueue<Runnable>(11,
                    new Comparator<Runnable>() {
                        @Override
                        public int compare(Runnable lhs, Runnable rhs) {
                            return compareStartNanos(lhs, rhs);
                        }

                        public int compareStartNanos(Runnable lhs, Runnable rhs) {
                            // Earlier start nanos come first: a task started at 100 is handed out
                            // before one started at 250. Equal values have no defined order.
                            return Longs.compare(((NetworkTask)lhs).getStartNanos(), ((NetworkTask)rhs).getStartNanos());
                        }
                    }));
        }

        lock = new ReentrantLock();
        notEmpty = lock.newCondition();
        // Before any setPriority call the LOW queue is the one polled.
        currentQueue = queueFor(currentPriority);
    }

    /**
     * set the current task priority; only tasks of this priority are handed out by the
     * polling methods. Wakes all threads waiting in take or timed poll.
     */
    void setPriority(NetworkTaskManager.TaskPriority priority) {
        final ReentrantLock localLock = lock;
        localLock.lock();
        currentPriority = priority;
        currentQueue = queueFor(currentPriority);
        // signalAll rather than signal, because every waiter may now find tasks in the newly
        // selected queue.
        notEmpty.signalAll();
        localLock.unlock();
    }

    private BlockingQueue<Runnable> queueFor(NetworkTaskManager.TaskPriority type) {
        return queuesByPriority.get(type);
    }

    public boolean offerTask(Runnable runnable) {
        NetworkTask task = (NetworkTask)runnable;
        boolean added;
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            // Routes by the task's own priority, not the current one, so tasks of other priorities
            // wait in their own queues until that priority is selected.
            added = queueFor(task.getPriority()).offer(task);
            // A task outside the current priority cannot satisfy a waiter, so only a matching add
            // wakes one thread; one task needs only one waiter woken.
            if (added && task.getPriority() == this.currentPriority) {
                notEmpty.signal();
            }
        } finally {
            localLock.unlock();
        }
        return added;
    }

    public boolean offerTaskTimed(Runnable runnable, long timeout, TimeUnit unit)
            throws InterruptedException {
        NetworkTask task = (NetworkTask)runnable;
        boolean added;
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            // The unbounded queue never blocks on offer, so the timeout has no effect here.
            added = queueFor(task.getPriority()).offer(task, timeout, unit);
            if (added && task.getPriority() == this.currentPriority) {
                notEmpty.signal();
            }
        } finally {
            localLock.unlock();
        }
        return added;

    }

    public void putTask(Runnable runnable) throws InterruptedException {
        // The returned flag is dropped; the target queue is unbounded, so the put does not wait.
        offerTask(runnable);
    }

    // delegate to offer task
    public boolean addTask(Runnable runnable) {
        return offerTask(runnable);
    }

    // delegate to offer
    public boolean offer(Runnable runnable) {
        return offerTask(runnable);
    }

    // delegate to offer timed
    public boolean offer(Runnable runnable, long timeout, TimeUnit unit)
            throws InterruptedException {
        return offerTaskTimed(runnable, timeout, unit);
    }

    // delegate to put task
    public void put(Runnable runnable) throws InterruptedException {
        putTask(runnable);
    }

    // delegate to add task
    public boolean add(Runnable runnable) {
        return addTask(runnable);
    }

    @Override
    public boolean addAll(Collection<? extends Runnable> collection) {
        boolean modified = false;
        final ReentrantLock l = lock;
        l.lock();
        try {
            for (Runnable r : collection)
                modified |= offer(r);
        } finally {
            l.unlock();
        }
        return modified;
    }

    public Runnable removeHead() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            // Throws NoSuchElementException when the current priority's queue is empty, even if
            // other priorities still hold tasks.
            return currentQueue.remove();
        } finally {
            localLock.unlock();
        }
    }

    public Runnable pollHead() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            // Returns null when the current priority's queue is empty; tasks of other priorities
            // are not considered.
            return currentQueue.poll();
        } finally {
            localLock.unlock();
        }
    }

    public Runnable getHead() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            return queueFor(currentPriority).element();
        } finally {
            localLock.unlock();
        }
    }

    public Runnable peekHead() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            return queueFor(currentPriority).peek();
        } finally {
            localLock.unlock();
        }
    }

    public Runnable takeHead() throws InterruptedException {
        final ReentrantLock localLock = lock;
        // An interrupt while waiting for the lock throws InterruptedException instead of blocking.
        localLock.lockInterruptibly();
        try {
            for (;;) {
                // The queue is looked up again on each pass so that, after setPriority wakes this
                // thread, the newly selected queue is the one polled.
                Runnable r = queueFor(currentPriority).poll();
                if (r != null)
                    return r;
                // await releases the lock while sleeping and reacquires it before returning; the
                // loop also absorbs spurious wakeups.
                notEmpty.await();
            }
        } finally {
            localLock.unlock();
        }
    }

    public Runnable pollTaskTimed(long timeout, TimeUnit unit) throws InterruptedException {
        // A 2-second timeout becomes 2,000,000,000 ns; if a wakeup comes after 0.5 s with nothing
        // to poll, awaitNanos returns about 1,500,000,000 and the loop waits again for the
        // remainder.
        long nanos = unit.toNanos(timeout);
        final ReentrantLock localLock = lock;
        localLock.lockInterruptibly();
        try {
            for (;;) {
                Runnable runnable = queueFor(currentPriority).poll();
                if (runnable != null)
                    return runnable;
                // A zero or negative timeout makes a single poll attempt, then null.
                if (nanos <= 0)
                    return null;
                nanos = notEmpty.awaitNanos(nanos);
            }
        } finally {
            localLock.unlock();
        }
    }

    // delegate to remove
    @Override
    public Runnable remove() {
        return removeHead();
    }

    // delegate to poll
    @Override
    public Runnable poll() {
        return pollHead();
    }

    // delegate to get
    @Override
    public Runnable element() {
        return getHead();
    }

    // delegate to peek
    @Override
    public Runnable peek() {
        return peekHead();
    }

    // delegate to take
    @Override
    public Runnable take() throws InterruptedException {
        return takeHead();
    }

    // delegate to poll timed
    @Override
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        return pollTaskTimed(timeout, unit);
    }

    // remaining capacity of the current priority's queue
    @Override
    public int remainingCapacity() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            // Reports only the current priority's queue, which, being unbounded, gives
            // Integer.MAX_VALUE.
            return queueFor(currentPriority).remainingCapacity();
        } finally {
            localLock.unlock();
        }
    }

    @Override
    public boolean remove(Object object) {
        final ReentrantLock localLock = lock;
        localLock.lock();
        boolean removed;
        try {
            // A null or non-task argument returns false here; the finally block still unlocks.
            if (!(object instanceof NetworkTask))
                return false;
            NetworkTask task = (NetworkTask) object;
            // Only the queue for the task's priority is searched, and at most one equal instance
            // is removed.
            removed = queueFor(task.getPriority()).remove(task);
        } finally {
            localLock.unlock();
        }
        return removed;
    }

    @Override
    public boolean containsAll(Collection<?> objects) {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            for (Object element : objects) {
                // contains takes the held lock again, reentrantly; an empty argument collection
                // returns true.
                if (!contains(element)) {
                    return false;
                }
            }
            return true;
        } finally {
            localLock.unlock();
        }
    }

    @Override
    public boolean removeAll(Collection<?> objects) {
        final ReentrantLock localLock = lock;
        localLock.lock();
        boolean removed = false;
        try {
            for (Object element : objects) {
                // Each element removes at most one matching instance, so a task listed twice
                // removes two copies only if two are queued.
                removed |= remove(element);
            }
        } finally {
            localLock.unlock();
        }
        return removed;
    }

    // delegate to built in impls
    @Override
    public boolean retainAll(Collection<?> objects) {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            boolean removed = false;
            for (NetworkTaskManager.TaskPriority type : NetworkTaskManager.TaskPriority.values()) {
                // retainAll runs on every queue, and the result is true if any of them changed.
                removed |= queueFor(type).retainAll(objects);
            }
            return removed;
        } finally {
            localLock.unlock();
        }
    }

    // delegate to built in impls
    @Override
    public void clear() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            for (NetworkTaskManager.TaskPriority type : NetworkTaskManager.TaskPriority.values()) {
                queueFor(type).clear();
            }
        } finally {
            localLock.unlock();
        }
    }

    // delegate to built in impls
    @Override
    public int size() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            int size = 0;
            for (NetworkTaskManager.TaskPriority type : NetworkTaskManager.TaskPriority.values()) {
                // Counts every priority, so size can be non-zero while poll returns null because
                // only other priorities hold tasks.
                size += queueFor(type).size();
            }
            return size;
        } finally {
            localLock.unlock();
        }
    }

    // delegate to built in impls
    @Override
    public boolean isEmpty() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            for (NetworkTaskManager.TaskPriority type : NetworkTaskManager.TaskPriority.values()) {
                // True only when every priority's queue is empty; a false result does not mean the
                // current priority has work.
                if (!queueFor(type).isEmpty()) {
                    return false;
                }
            }
            return true;
        } finally {
            localLock.unlock();
        }
    }

    // delegate to built in impls
    @Override
    public boolean contains(Object object) {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            for (NetworkTaskManager.TaskPriority type : NetworkTaskManager.TaskPriority.values()) {
                if (queueFor(type).contains(object)) {
                    return true;
                }
            }
            return false;
        } finally {
            localLock.unlock();
        }
    }

    // delegate to built in impls
    @Override

    public Iterator<Runnable> iterator() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            // The iterator walks a copy taken under the lock, so tasks added or removed afterwards
            // are not seen by it.
            Collection<Runnable> arrayList = new ArrayList<>();
            for (Object element : this.toArray()) {
                arrayList.add((Runnable) element);
            }
            final Iterator<Runnable> snapshot = arrayList.iterator();
            return new Iterator<Runnable>() {
                // The element most recently returned by next, which remove deletes from the live
                // queues.
                private Runnable last;

                @Override
                public boolean hasNext() {
                    return snapshot.hasNext();
                }

                @Override
                public Runnable next() {
                    last = snapshot.next();
                    return last;
                }

                @Override
                public void remove() {
                    // The snapshot's remove throws IllegalStateException when next has not been
                    // called first, so the live queues change only after a valid call; the second
                    // remove takes the lock on its own.
                    snapshot.remove();
                    PriorityTaskQueue.this.remove(last);
                }
            };
        } finally {
            localLock.unlock();
        }
    }

    // delegate to built in impls
    @Override
    public Object[] toArray() {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            Collection<Object> arrayList = new ArrayList<>();
            // Tasks are gathered priority by priority in enum declaration order; within each queue
            // the array order is not the start-nanos order.
            for (NetworkTaskManager.TaskPriority type : NetworkTaskManager.TaskPriority.values()) {
                arrayList.addAll(Lists.newArrayList(queueFor(type).toArray()));
            }
            return arrayList.toArray();
        } finally {
            localLock.unlock();
        }
    }

    // delegate to built in impls
    @Override
    public <Runnable> Runnable[] toArray(Runnable[] contents) {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            Collection<Runnable> arrayList = new ArrayList<>();
            for (NetworkTaskManager.TaskPriority type : NetworkTaskManager.TaskPriority.values()) {
                arrayList.addAll((Collection<Runnable>) Lists.newArrayList(queueFor(type).toArray()));
            }
            return arrayList.toArray(contents);
        } finally {
            localLock.unlock();
        }
    }

    // delegate to built in impls
    @Override
    public int drainTo(Collection<? super Runnable> collection) {
        // Integer.MAX_VALUE serves as no limit.
        return drainTo(collection, Integer.MAX_VALUE);
    }

    // delegate to built in impls
    @Override
    public int drainTo(Collection<? super Runnable> collection, int maxElements) {
        final ReentrantLock localLock = lock;
        localLock.lock();
        try {
            int transfered = 0;
            for (NetworkTaskManager.TaskPriority type : NetworkTaskManager.TaskPriority.values()) {
                // Each queue is drained in enum order with the budget left over: for a limit of 5,
                // if the first queue gives 3, the next may give at most 2. Tasks of every priority
                // are drained, not only the current one.
                transfered += queueFor(type).drainTo(collection, maxElements - transfered);
            }
            return transfered;
        } finally {
            localLock.unlock();
        }
    }
}
