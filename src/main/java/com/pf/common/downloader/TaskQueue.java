/*
 * Work queue for KeyedThreadPool that serves the tasks of one current key before all others. Tasks
 * of the current key sit in fifoQueue and are taken first, and all other tasks sit in
 * priorityQueue ordered by ascending getOrderKey(). Every insert through add, offer or put goes to
 * priorityQueue whatever its key. switchKey moves tasks between the two queues and pauses running
 * tasks of other keys, and cancelByKey pulls a key's tasks out of both queues and the running set.
 * Each public method is synchronized on the queue, which is also the lock KeyedThreadPool holds
 * around its running-task set, and take() waits on that monitor for inserts to notify it.
 */
package com.pf.common.downloader;

import com.google.common.collect.Iterators;
import com.google.common.primitives.Longs;
import com.pf.common.base.Preconditions2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

final class TaskQueue implements BlockingQueue<Runnable>{
    private final BlockingQueue<Runnable> fifoQueue;
    private final BlockingQueue<Runnable> priorityQueue;
    /**
     * Compared by identity; null before the first switchKey and after reactivateKey clears it.
     */
    private Object currentKey;

    TaskQueue(int capacity) {
        fifoQueue = new LinkedBlockingQueue<Runnable>();
        // capacity only sizes the initial heap; PriorityBlockingQueue grows without bound.
        priorityQueue = new PriorityBlockingQueue<Runnable>(capacity, new Comparator<Runnable>() {
            @Override
            public int compare(Runnable t1, Runnable t2) {
                Task x = (Task)t1;
                Task y = (Task)t2;
                // Lower order keys come out first; every element must be a Task or this cast
                // throws ClassCastException.
                return Longs.compare(x.getOrderKey(), y.getOrderKey());
            }
        });
    }
    
    /**
     * Acts only when key is the current one. Clearing currentKey first defeats switchKey's
     * same-key early return, so tasks of that key inserted since the last switch move to fifoQueue
     * and running tasks of other keys are paused again.
     */
    synchronized void reactivateKey(Object key, Iterable<Runnable> runningTasks) {
        if (key != currentKey) {
            return;
        }
        
        currentKey = null;
        switchKey(key, runningTasks);
    }
    
    synchronized void switchKey(Object key, Iterable<Runnable> runningTasks) {
        Preconditions2.checkNotNull(key, "key == null");
        
        if (key == currentKey) {
            return;
        }
       
        currentKey = key;
        // Returning every fifo task to the heap first puts the previous key's tasks back into the
        // ordered pool before the new key's tasks are picked out.
        fifoQueue.drainTo(priorityQueue);
        
        for (Iterator<Runnable> it = priorityQueue.iterator(); it.hasNext(); ) {
            Task task = (Task)it.next();

            if (task.getKey() == key) {
                fifoQueue.add(task);
                it.remove();
            }
        }
        
        // Running tasks of the new key keep going and the rest are asked to pause;
        // KeyedThreadPool.afterExecute re-queues those that acknowledge.
        for (Runnable running : runningTasks) {
            Task task = (Task)running;
            
            if (task.getKey() != key) {
                task.pause();
            }
        }
    }
    
    /**
     * Removes the key's tasks from both queues and returns them, then stops the key's running
     * tasks. A running task is returned only if isDone() is false after syncWithRun(). The HashSet
     * merges any task found twice.
     */
    synchronized Collection<Runnable> cancelByKey(Object key, Iterable<Runnable> runningTasks) {
        Collection<Runnable> notDone = new HashSet<Runnable>();
        
        for (Iterator<Runnable> it = priorityQueue.iterator(); it.hasNext(); ) {
            Task task = (Task)it.next();
            
            if (task.getKey() == key) {
                notDone.add(task);
                it.remove();
            }
        }
        
        for (Iterator<Runnable> it = fifoQueue.iterator(); it.hasNext(); ) {
            Task task = (Task)it.next();
            
            if (task.getKey() == key) {
                notDone.add(task);
                it.remove();
            }
        }
        
        for (Runnable task : runningTasks) {
            Task t = (Task)task;
           
            if (t.getKey() == key) {
                t.stop();
                t.syncWithRun();
                
                if (!t.isDone()) {
                    notDone.add(task);
                }
            }
        }
        
        return notDone;
    }

    @Override
    public synchronized boolean add(Runnable e) {
        boolean changed = priorityQueue.add(e);
        
        if (changed) {
            // Wakes threads blocked in take() or poll(timeout), which wait on this monitor.
            notifyAll();
        }
        
        return changed;
    }

    @Override
    public synchronized boolean addAll(Collection<? extends Runnable> c) {
        boolean changed = priorityQueue.addAll(c);
        
        if (changed) {
            notifyAll();
        }
        
        return changed;
    }

    @Override
    public synchronized void clear() {
        fifoQueue.clear();
        priorityQueue.clear();
    }

    @Override
    public synchronized boolean offer(Runnable e) {
        boolean offered = priorityQueue.offer(e);
        
        if (offered) {
            notifyAll();
        }
        
        return offered;
    }

    @Override
    public synchronized Runnable remove() {
        if (!fifoQueue.isEmpty()) {
            return fifoQueue.remove();
        }
        
       // Throws NoSuchElementException when both queues are empty.
       return priorityQueue.remove();
    }

    @Override
    public synchronized Runnable poll() {
        Runnable runnable = fifoQueue.poll();
        
        if (runnable == null) {
            runnable = priorityQueue.poll();
        }
        
        return runnable;
    }

    @Override
    public synchronized Runnable element() {
        if (!fifoQueue.isEmpty()) {
            return fifoQueue.element();
        }
        
        return priorityQueue.element();
    }

    @Override
    public synchronized Runnable peek() {
        try {
            // Routes through element() so fifoQueue is checked first, and turns its empty-queue
            // exception into null.
            return element();
        }
        catch (NoSuchElementException e) {
            return null;
        }
    }

    @Override
    public synchronized void put(Runnable e) throws InterruptedException {
        priorityQueue.put(e);
        notifyAll();
    }

    @Override
    public synchronized boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
        boolean offered = priorityQueue.offer(e, timeout, unit);
        
        if (offered) {
            notifyAll();
        }
        
        return offered;
    }

    @Override
    public synchronized Runnable take() throws InterruptedException {
        // The loop guards against spurious wake-ups; wait() releases the monitor so inserts can
        // proceed meanwhile.
        while (isEmpty()) {
            wait();
        }
        
        return poll();
    }

    @Override
    public synchronized Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Remaining time is recomputed after each wake-up. With a 50 ms timeout and a wake-up
        // after 20 ms, the next wait is about 30 ms, and once nothing remains null is returned.
        long nanos = unit.toNanos(timeout);
        long deadline = System.nanoTime() + nanos;
        
        while (isEmpty()) {
            if (nanos <= 0) {
                return null;
            }
            TimeUnit.NANOSECONDS.timedWait(this, nanos);
            nanos = deadline - System.nanoTime();
        }
        
        return poll();
    }

    @Override
    public synchronized int remainingCapacity() {
        // Both backing queues are unbounded, so inserts never wait for space.
        return Integer.MAX_VALUE;
    }

    @Override
    public synchronized boolean remove(Object o) {
        // Short-circuit: an element removed from fifoQueue is not also looked for in
        // priorityQueue.
        return fifoQueue.remove(o) || priorityQueue.remove(o);
    }

    @Override
    public synchronized boolean removeAll(Collection<?> c) {
        // Non-short-circuit | so both queues are always processed.
        return fifoQueue.removeAll(c) | priorityQueue.removeAll(c);
    }

    @Override
    public synchronized boolean retainAll(Collection<?> c) {
        return fifoQueue.retainAll(c) | priorityQueue.retainAll(c);
    }

    @Override
    public synchronized int size() {
        return fifoQueue.size() + priorityQueue.size();
    }

    @Override
    public synchronized Object[] toArray() {
        return snapshot().toArray();
    }

    @Override
    public synchronized <T> T[] toArray(T[] array) {
        return snapshot().toArray(array);
    }

    /**
     * Not synchronized itself, but only called from synchronized methods; fifo tasks come before
     * priority ones.
     */
    private List<Runnable> snapshot() {
        List<Runnable> list = new ArrayList<Runnable>();
        list.addAll(fifoQueue);
        list.addAll(priorityQueue);
        return list;
    }

    @Override
    public synchronized boolean contains(Object o) {
        return fifoQueue.contains(o) || priorityQueue.contains(o);
    }

    @Override
    public synchronized boolean containsAll(Collection<?> c) {
        return snapshot().containsAll(c);
    }

    @Override
    public synchronized boolean isEmpty() {
        return fifoQueue.isEmpty() && priorityQueue.isEmpty();
    }

    @Override
    public synchronized Iterator<Runnable> iterator() {
        // Same order as poll(): fifo tasks first.
        return Iterators.concat(fifoQueue.iterator(), priorityQueue.iterator());
    }

    @Override
    public synchronized int drainTo(Collection<? super Runnable> c) {
        return fifoQueue.drainTo(c) + priorityQueue.drainTo(c);
    }

    @Override
    public synchronized int drainTo(Collection<? super Runnable> c, int maxElements) {
        int drained = fifoQueue.drainTo(c, maxElements);
        // With maxElements 5 and 3 tasks drained from fifoQueue, at most 2 are taken from
        // priorityQueue.
        return drained + priorityQueue.drainTo(c, maxElements - drained);
    }
}
