/*
 * Holds process-wide timeout policy for downloads: an ascending sequence each of connection and
 * read timeouts, plus the largest timeout of each kind that has failed so far. A task asks for the
 * next timeout, which is the first sequence value above the largest failure, and reports failed
 * timeouts back. Every later request in the process then starts at a longer timeout.
 */
package com.pf.common.downloader;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public enum Config {
    INSTANCE;

    private List<Integer> connectionTimeoutSequence;
    private List<Integer> readTimeoutSequence;

    {
        connectionTimeoutSequence = ImmutableList.of(3000, 6000, 21000);
        readTimeoutSequence = ImmutableList.of(3000, 30000, 60000);
    }

    private AtomicInteger lastConnectionTimeoutMs = new AtomicInteger();
    private AtomicInteger lastReadTimeoutMs = new AtomicInteger();

    /**
     * Ignores the call unless both lists are non-empty; each list is copied into an ImmutableList,
     * which rejects null elements.
     */
    public final synchronized void setSequences(List<Integer> connectionTimeoutSequence, List<Integer> readTimeoutSequence) {
        if ( CollectionUtils.isEmpty(connectionTimeoutSequence) || CollectionUtils.isEmpty(readTimeoutSequence) )
            return;

        this.connectionTimeoutSequence = ImmutableList.copyOf(connectionTimeoutSequence);
        this.readTimeoutSequence = ImmutableList.copyOf(readTimeoutSequence);
    }

    final void recordConnectionTimeout(int timeoutMs){
        int last;
        // Compare-and-set loop that only ever raises the stored value. If another thread stores a
        // larger value first, the loop exits; if the compare fails against a smaller value, it
        // retries.
        while ( timeoutMs > (last = this.lastConnectionTimeoutMs.get()) ) {
            if ( this.lastConnectionTimeoutMs.compareAndSet(last, timeoutMs) ) {
                Log.d("Config", "timeoutMs:" + timeoutMs);
                return;
            }
        }
    }

    final void recordReadTimeout(int timeoutMs){
        int last;
        while ( timeoutMs > (last = this.lastReadTimeoutMs.get()) ) {
            if ( this.lastReadTimeoutMs.compareAndSet(last, timeoutMs) ) {
                Log.d("Config", "timeoutMs:" + timeoutMs);
                return;
            }
        }
    }

    final synchronized int nextConnectionTimeout(){
        return pickTimeout(connectionTimeoutSequence, this.lastConnectionTimeoutMs.get());
    }

    final synchronized int nextReadTimeout(){
        return pickTimeout(readTimeoutSequence, this.lastReadTimeoutMs.get());
    }

    // true once either timeout has reached the last value of its sequence
    final boolean canGrow(){
        return !(this.lastConnectionTimeoutMs.get() < this.connectionTimeoutSequence.get(this.connectionTimeoutSequence.size() - 1) &&
                this.lastReadTimeoutMs.get() < this.readTimeoutSequence.get(this.readTimeoutSequence.size() - 1));
    }

    /**
     * Returns the first value above lastTimeout, or the last value once none is larger. With 3000,
     * 6000, 21000: a last of 0 gives 3000, 3000 gives 6000, and 21000 gives 21000.
     */
    private static int pickTimeout(List<Integer> seq, int lastTimeout){
        for (Integer timeout : seq) {
            if ( timeout > lastTimeout )
                return timeout;
        }
        return seq.get(seq.size() - 1);
    }
}
