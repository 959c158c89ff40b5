/*
 * Runs one file download as a NetworkTask by driving a MultiPartTaskManager built from the shared
 * DownloadExecutor queue and tagged with this task's future. compute() starts the part downloads
 * on the first run, or resubmits the parts saved by a pause. It then polls the manager every 100
 * ms, pushing average progress to listeners and checking for abort between polls. A pause abort
 * saves the tag's queued parts for the next run, a done abort cancels the manager's future, and
 * other failures go to the callback and are rethrown.
 */
package com.pf.common.network;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.base.Preconditions2;
import com.pf.common.downloader.MultiPartTaskBuilder;
import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.downloader.Priority;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Exceptions;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class MultipartDownloadTask extends NetworkTask {
    private final
    File file;
    private final
    DownloadKey2 key;
    private final
    MultiPartTaskManager taskManager;
    private final DownloadCallback callback;

    /**
     * Null until the first run starts the manager; a non-null value is how downloadFile knows it
     * is resuming.
     */
    private volatile
    ListenableFuture<MultiPartTaskManager.DownloadResult> resultFuture;
    private volatile double progress;
    private final List<ProgressListener> listeners = new ArrayList<>();
    /**
     * Parts the executor handed back when a pause abort was caught; downloadFile resubmits them on
     * the next run.
     */
    private volatile
    Collection<Runnable> pausedRunnables;

    @Override
    protected Object compute() {
        return downloadFile();
    }

    private MultipartDownloadTask(Builder builder) {
        super(builder.priority);
        this.file = builder.file;
        this.key = builder.key;
        this.taskManager = createTaskManager(builder);
        this.callback = builder.callback;
        // onStart fires when the task is built, before it is queued or run.
        callback.onStart();
    }

    protected File downloadFile() {
        try {
            // Checks for abort before any work, so a task paused or finished while queued never
            // starts the manager.
            checkAbort();
            if (resultFuture == null) {
                resultFuture = taskManager.start();
            } else {
                // Run again the part downloads held back when the task was paused.
                DownloadExecutor.resumeTasks(pausedRunnables);
            }
            // Seeds progress from the manager, so a manager already at 1.0 skips the loop.
            progress = taskManager.averageProgress();
            // The loop ends only at exactly 1.0. pollProgress returns 1.0 once resultFuture is done,
            // even if averageProgress never reaches it.
            while (progress != 1.0) {
                progress = pollProgress();
                // Listeners hear each polled value, including the final 1.0, unless this task's
                // future is already done or cancelled.
                notifyListeners(progress);
                checkAbort();
            }
            // resultFuture is already done here, so get() returns at once or throws the part failure.
            MultiPartTaskManager.DownloadResult result = resultFuture.get();
            // The callback gets the manager's report before the file is returned; file2 is the
            // file named in that report, not the field file.
            callback.onSuccess(result);
            File file2 = result.file;
            callback.onResume();
            return file2;
        } catch (AbortByPausedException e) {
            callback.onDone();
            // Takes the parts tagged with this task's future out of the shared executor so they
            // can be run again on resume.
            pausedRunnables = DownloadExecutor.getPausedTasks(getFuture());
            throw Exceptions.propagate(e);
        } catch (AbortByDoneException e) {
            callback.onDone();
            // resultFuture is still null when the abort came before taskManager.start().
            if (resultFuture != null) {
                resultFuture.cancel(true);
            }
            throw Exceptions.propagate(e);
        } catch (Throwable t) {
            // A part failure carries a DownloadErrorException whose report reaches onSuccess
            // before onFailure, so the caller still gets the per-part details.
            if (t.getCause() instanceof MultiPartTaskManager.DownloadErrorException) {
                MultiPartTaskManager.DownloadErrorException e = (MultiPartTaskManager.DownloadErrorException) t.getCause();
                callback.onSuccess(e.report);
            }
            callback.onFailure(t);
            throw Exceptions.propagate(t);
        }
    }

    /**
     * Waits up to 100 ms on the manager's future: if it is done, returns 1.0; on a timeout,
     * returns the current average; a part failure thrown by get is rethrown.
     */
    private double pollProgress() {
        try {
            resultFuture.get(100, TimeUnit.MILLISECONDS);
            return 1.0;
        } catch (TimeoutException e) {
            return taskManager.averageProgress();
        } catch (Throwable t) {
            throw Exceptions.propagate(t);
        }
    }

    private MultiPartTaskManager createTaskManager(Builder builder) {
        // The tag is this task's future, the same value getPausedTasks uses to find this task's
        // parts.
        MultiPartTaskBuilder b = DownloadExecutor.getTaskQueue()
                .setTag(getFuture())
                .setPriority(Priority.BACKGROUND)
                .setUriAndFile(builder.uri, builder.file);
        // A threadCount above zero goes to the part builder through setFileSize; zero or less
        // leaves it unset.
        if (builder.threadCount > 0) {
            b.setFileSize(builder.threadCount);
        }
        // chunkCount goes to setRetryCount only when set, with MAX_VALUE meaning unset.
        if (builder.chunkCount != Integer.MAX_VALUE) {
            b.setRetryCount(builder.chunkCount);
        }
        // Given to the part builder as its part-start signal. When it succeeds, onDone is reported
        // if the task has been aborted, and finally reports onPause every time.
        SettableFuture<Void> futures = SettableFuture.create();
        FutureUtils.attach(futures, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                onPartStart(v);
            }

            public void onPartStart(Void v) {
                try {
                    checkAbort();
                } catch (AbortByPausedException | AbortByDoneException e) {
                    callback.onDone();
                } catch (Throwable t) {
                    throw  Exceptions.propagate(t);
                } finally {
                    callback.onPause();
                }
            }

            @Override
            public void onFailure(Throwable ignore) {}
        });
        b.setOnPartStart(futures);
        return b.build();
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Guarded by this, so adding can run alongside copyListeners on the polling thread.
     */
    public void addListener(ProgressListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    private List<ProgressListener> copyListeners() {
        synchronized (this) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Skips notification once the future is done or cancelled, so no progress arrives after the
     * result; the copy lets listeners run without holding the lock.
     */
    private void notifyListeners(double progress) {
        if (getFuture().isCancelled() || getFuture().isDone()) {
            return;
        }
        List<ProgressListener> list = copyListeners();
        for (ProgressListener pl : list) {
            pl.onProgress(progress);
        }
    }

    /**
     * Collects the settings for one task; uri and file are required and checked at construction.
     */
    public static final class Builder {
        private final
        URI uri;
        private final
        File file;
        private int threadCount;
        /**
         * MAX_VALUE means no chunk count was set.
         */
        private int chunkCount = Integer.MAX_VALUE;
        private
        NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private
        DownloadKey2 key = DownloadKey.NULL_KEY;
        private
        DownloadCallback callback = DownloadCallback.NONE;

        public Builder(URI uri, File file) {
            this.uri = Preconditions2.checkNotNull(uri, "uri can't be null");
            this.file = Preconditions2.checkNotNull(file, "file can't be null");
        }

        public Builder setThreadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public Builder setChunkCount(int chunkCount) {
            this.chunkCount = chunkCount;
            return this;
        }

        public Builder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = Preconditions2.checkNotNull(priority, "priority can't be null");
            return this;
        }

        public Builder setKey(DownloadKey2 key) {
            this.key = Preconditions2.checkNotNull(key, "key can't be null");
            return this;
        }

        public Builder setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public MultipartDownloadTask build() {
            return new MultipartDownloadTask(this);
        }
    }

    /**
     * Keys are compared with equals, which every subclass must define.
     */
    public static abstract class DownloadKey2{
        @Override
        abstract public boolean equals(Object other);
    }
}
