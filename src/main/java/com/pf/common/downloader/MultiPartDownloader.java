/*
 * Sets up one thread pool of partCount threads and hands it to every MultiPartTaskBuilder it
 * creates, so all downloads share those threads. cancelKey and executeAll forward to the pool,
 * letting a caller stop a key's tasks and later resubmit the unfinished ones it returned.
 */
package com.pf.common.downloader;

import java.util.Collection;
import java.util.concurrent.ThreadFactory;

/**
 * Helps to download a single file partially in parallel.
 */
public final class MultiPartDownloader {
    private final KeyedThreadPool executor;
    private final int partCount;
    
    public MultiPartDownloader(int partCount, ThreadFactory threadFactory) {
        if (partCount < 1) {
            throw new IllegalArgumentException("partCount=" + partCount + " < 1");
        }
        
        executor = KeyedThreadPool.create(partCount, threadFactory);
        this.partCount = partCount;
    }
    
    public MultiPartTaskBuilder newBuilder() {
        return new MultiPartTaskBuilder(executor, partCount);
    }
    
    public Collection<Runnable> cancelKey(Object key) {
        return executor.cancelKey(key);
    }

    public void executeAll(Collection<Runnable> notDoneTasks) {
        executor.executeAll(notDoneTasks);
    }
}
