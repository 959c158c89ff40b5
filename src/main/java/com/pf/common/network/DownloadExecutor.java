/*
 * Holds one process-wide multipart downloader with 8 threads, created lazily through the holder
 * class on first use. It exposes that downloader to the package for building tasks, for pulling a
 * tag's parts out when pausing, and for resubmitting them on resume.
 */
package com.pf.common.network;

import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.downloader.MultiPartDownloader;
import com.pf.common.downloader.MultiPartTaskBuilder;

import java.util.Collection;

final class DownloadExecutor {

    private static final class ExecutorHolder {
        static final MultiPartDownloader EXECUTOR = new MultiPartDownloader(8, NamedThreadFactory.withName("MultipartDownloader"));
    }

    private static MultiPartDownloader getExecutor() { return ExecutorHolder.EXECUTOR; }

    static MultiPartTaskBuilder getTaskQueue() {
        return getExecutor().newBuilder();
    }

    /**
     * The returned runnables are what resumeTasks later gets back to run again.
     */
    static Collection<Runnable> getPausedTasks(Object tag) {
        return getExecutor().cancelKey(tag);
    }

    static void resumeTasks(Collection<Runnable> runnables) {
        getExecutor().executeAll(runnables);
    }
}
