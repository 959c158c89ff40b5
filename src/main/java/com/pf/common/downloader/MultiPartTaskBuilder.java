/*
 * Collects settings for one multi-part download and passes itself to MultiPartTaskManager on
 * build(), which reads the package-private fields directly. Setters return the builder for
 * chaining. Priority and onPartStart must be non-null and the file size non-negative, while uri,
 * file, tag and retry count are stored as given.
 */
package com.pf.common.downloader;

import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.base.Preconditions2;

import java.io.File;
import java.net.URI;

public final class MultiPartTaskBuilder {
    final KeyedThreadPool executor;
    final int partCount;
    long partSize = 256 * 1024;
    
    MultiPartTaskBuilder(KeyedThreadPool executor, int partCount) {
        // The constructor is package-private and can be reached without MultiPartDownloader's
        // check, so counts of zero or less are refused here as well.
        if (partCount < 1) {
            throw new IllegalArgumentException("partCount=" + partCount + " < 1");
        }
        
        this.executor = executor;
        this.partCount = partCount;
    }

    int retryCount = 0;
    URI uri;
    File file;
    SettableFuture<Void> onPartStart;
    int fileSize;
    Object tag;
    /**
     * FOREGROUND unless setPriority replaces it; setPriority refuses null, so this field is never
     * null.
     */
    Priority priority = Priority.FOREGROUND;
    /**
     * Priority of the download threads, as android.os.Process takes it; 0 is the default.
     */
    int threadPriority;

    public MultiPartTaskBuilder setUriAndFile(URI u, File f) {
        uri = u;
        file = f;
        return this;
    }
    
    public MultiPartTaskBuilder setFileSize(int size) {
        // Zero is accepted; only negative sizes are refused.
        if (size < 0) {
            throw new IllegalArgumentException("fileSize=" + size + " < 0");
        }

        fileSize = size;
        return this;
    }
    
    public MultiPartTaskBuilder setTag(Object tag) {
        this.tag = tag;
        return this;
    }
    
    public MultiPartTaskBuilder setPriority(Priority pr) {
        priority = Preconditions2.checkNotNull(pr, "priority == null");
        return this;
    }
    
    public MultiPartTaskBuilder setOnPartStart(SettableFuture<Void> onPartStart) {
        this.onPartStart = Preconditions2.checkNotNull(onPartStart, "onPartStart == null");
        return this;
    }
    
    public MultiPartTaskBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }
    
    /**
     * Each call creates a new manager from this builder.
     */
    public MultiPartTaskManager build() {
        return new MultiPartTaskManager(this);
    }
}
