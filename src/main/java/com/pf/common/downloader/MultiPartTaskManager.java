/*
 * Downloads one URI into one file by splitting it into byte-range parts, which run as Task futures
 * on the builder's KeyedThreadPool, then reports per-part statistics. start() picks one of two
 * paths. With a known size, all parts are created at once and RetryCoordinator resubmits the ones
 * that fail. With an unknown size, a HEAD request on a single thread shared by all managers finds
 * the length first, and the remaining parts then run once with no retry. The tasks and
 * downloadTasks lists are changed from several threads under the pool's task-queue lock.
 * ResultCollector turns the final future into a DownloadResult, or deletes the file and throws
 * DownloadErrorException.
 */
package com.pf.common.downloader;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 此類別將檔案分成多個部分並同時下載。<br>
 *
 * @see #start()
 */
public final class MultiPartTaskManager {
    private static final String TAG = "MultiPartTaskManager";
    /**
     * Each manager takes the next value as managerId, so log lines from managers running at the
     * same time can be told apart.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();
    /**
     * Static, so it is shared by every manager: HEAD length requests from all managers run one at
     * a time on its single thread.
     */
    private static final Executor retrieveLengthExecutor = createRetrieveLengthExecutor();

    private final int managerId = idCounter.getAndIncrement();
    /**
     * Holds every Task this manager has queued, in creation order. A retry removes the failed
     * entry and appends its replacement. Guarded by the pool's task-queue object.
     */
    private final List<Task> tasks = new ArrayList<>();
    /**
     * Holds the same parts as DownloadTask, created in part-index order (the unknown-size path
     * reverses the list to reach it), with retries appended at the end. collectPartResults numbers
     * its reports by position in this list.
     */
    private final List<DownloadTask> downloadTasks = new ArrayList<>();
    /**
     * 執行下載任務的執行緒池。
     */
    private final KeyedThreadPool executor;
    private final URI downloadUri;
    private final File downloadTarget;
    private final int maxParts;
    /**
     * A value of zero or less means the size is unknown, and start() then takes the HEAD-request
     * path.
     */
    private final int fileSize;
    private final long minChunkSize;
    private final Object tag;
    private final Priority priority;
    /**
     * Completed with null by the first part that reaches onBeforeDownload. It may be null, and
     * then no start signal is sent.
     */
    private final SettableFuture<Void> doneFuture;
    private final int threadPriority;
    /**
     * A per-manager single thread that runs RetryCoordinator rounds in submission order.
     */
    private final ExecutorService attemptExecutor = createAttemptExecutor();
    /**
     * Holds 0 until start() runs and 1 afterwards; a second start() call throws.
     */
    private int status = 0;
    /**
     * Built in start() and used by every DownloadTask and every retry; it is null before start().
     */
    private Task.TaskBuilder taskBuilder;

    private static ThreadPoolExecutor createAttemptExecutor() {
        // One core thread, one maximum thread and an unbounded queue, so work runs strictly one
        // item at a time. allowCoreThreadTimeOut lets the idle thread exit after a minute, so a
        // finished manager keeps no thread alive.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), NamedThreadFactory.withName("attemptDownloadExecutor"));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static ThreadPoolExecutor createRetrieveLengthExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), NamedThreadFactory.withName("RETRIEVE_LENGTH_EXECUTOR"));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    MultiPartTaskManager(MultiPartTaskBuilder builder) {
        // The executor, URI and file are required and throw on null. The other builder values are
        // copied as given, including a possibly null onPartStart future.
        executor = Preconditions2.checkNotNull(builder.executor, "executor == null");
        downloadUri = Preconditions2.checkNotNull(builder.uri, "downloadUri == null");
        downloadTarget = Preconditions2.checkNotNull(builder.file, "downloadTarget == null");
        maxParts = builder.partCount;
        fileSize = builder.fileSize;
        minChunkSize = builder.partSize;
        tag = builder.tag;
        priority = builder.priority;
        doneFuture = builder.onPartStart;
        threadPriority = builder.threadPriority;
    }

    /**
     * 根據 Chunk Size 和最大 Part 數量來計算確切的 Part 數量。
     *
     * @param fileSize     檔案大小
     * @param maxParts     最大部分數量
     * @param minChunkSize chunk 大小
     * @return 確切的 Part 數量
     */
    private static int computePartCount(int fileSize, int maxParts, long minChunkSize) {
        // A length of zero or less is unknown, so everything goes into one part.
        if (fileSize <= 0) {
            return 1;
        }

        // Example: 10,000,000 bytes with maxParts 4 and minChunkSize 1,000,000 gives 2,500,000 per
        // part, which meets the minimum, so the result is 4 parts.
        double approximateChunkSize = fileSize / (double) maxParts;
        if (approximateChunkSize >= minChunkSize) {
            return maxParts;
        }

        // 以 chunk 大小計算 part 數量。
        final long partCount = Math.round(fileSize / (double) minChunkSize);
        // Example: 2,500,000 bytes with minChunkSize 1,000,000 rounds 2.5 up to 3 parts. 400,000
        // bytes rounds 0.4 down to 0, which is raised to 1.
        return partCount == 0 ? 1 : (int) partCount;
    }

    /**
     * 確認第一個 part 是否已下載到此索引。若是，或第一個 part 已下載至結尾
     * （{@code IndexOutOfBoundsException}），則拋出 {@link Task.AbortByFinishedException} 讓任務結束。
     */
    private static void ensurePartNotDownloaded(DownloadTask firstPart, int contentLength, int totalParts, int index) {
        try {
            long startNanos = System.nanoTime();
            final int firstPartIndex = firstPart.claimSlice(contentLength, totalParts);
            if (firstPartIndex >= index) {
                Log.d(TAG, "Pass the downloaded part. index=" + index);
                // Task catches the finished abort and completes the part successfully with the
                // target file, so the overall download still counts this part as done.
                throw DownloadTask.newFinishedAbort();
            }
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, "First part already download to the end. index=" + index, e);
            throw DownloadTask.newFinishedAbort();
        }
    }

    /**
     * 任務開始時設定 doneFuture。
     */
    private void completeStartSignal() {
        // Every part calls this method. Only the first set() changes doneFuture; later calls
        // return false and have no effect.
        if (doneFuture != null) {
            doneFuture.set(null);
        }
    }

    private void addTask(Task task) {
        // The pool's task-queue object is the single lock for both lists, for executeTasks and for
        // shrinkThreadPool. Sharing it keeps list edits and task submissions from interleaving.
        final Object lock = executor.getTaskQueue();
        synchronized (lock) {
            tasks.add(task);
        }
    }

    private void addDownloadTask(DownloadTask task) {
        final Object lock = executor.getTaskQueue();
        synchronized (lock) {
            downloadTasks.add(task);
        }
    }

    private void removeTask(Task task) {
        final Object lock = executor.getTaskQueue();
        synchronized (lock) {
            // A missing entry is only logged, and retry bookkeeping carries on.
            if (!tasks.remove(task)) {
                Log.d(TAG, "NOT FOUND:" + task);
            }
        }
    }

    private void removeDownloadTask(Task task) {
        final Object lock = executor.getTaskQueue();
        synchronized (lock) {
            if (!downloadTasks.remove(task)) {
                Log.d(TAG, "NOT FOUND:" + task);
            }
        }
    }

    private ListenableFuture<DownloadResult> startWithKnownSize() {
        Log.d(TAG, "File size=" + fileSize);
        // Gives the number of parts; the loop below creates indexes 0 to maxPartIndex - 1.
        final int maxPartIndex = computePartCount(fileSize, maxParts, minChunkSize);
        // A single part gets no assignRange call, so that task fetches the whole file.
        if (maxPartIndex == 1) {
            final DownloadTask task = new DownloadTask(taskBuilder, 1) {
                @Override
                void onBeforeDownload() throws Exception {
                    Log.d(TAG, "[#" + managerId + "] notifyPartStart::addDownloadTasks() #" + 1);
                    completeStartSignal();
                }
            };
            addTask(task);
            addDownloadTask(task);
            // A copy is passed so that RetryCoordinator's matching of results to tasks by position
            // stays fixed while retries edit the shared list.
            return runTasksWithRetry(new ArrayList<>(tasks));
        }
        for (int i = 0; i < maxPartIndex; i++) {
            // Captures a per-iteration copy of i for the anonymous task. Before its download
            // starts, the task passes index, fileSize and maxPartIndex to assignRange.
            final int index = i;
            final DownloadTask task = new DownloadTask(taskBuilder, 1) {
                @Override
                void onBeforeDownload() throws Exception {
                    Log.d(TAG, "[#" + managerId + "] notifyPartStart::addDownloadTasks() #" + index);
                    completeStartSignal();
                    assignRange(index, fileSize, maxPartIndex);
                }
            };

            addTask(task);
            addDownloadTask(task);
        }
        return runTasksWithRetry(new ArrayList<>(tasks));
    }

    private ListenableFuture<DownloadResult> startWithUnknownSize() {
        // The first part is created before the length is known. It is not in downloadTasks yet,
        // and it gets no assignRange call. Later parts compare their own index against it.
        final DownloadTask firstPart = new DownloadTask(taskBuilder, 2) {
            @Override
            void onBeforeDownload() throws Exception {
                Log.d(TAG, "[#" + managerId + "] notifyPartStart::addDownloadTasksAfterRetrieveContentLength() #" + 1);
                completeStartSignal();
            }
        };
        addTask(firstPart);

        long startNanos = System.nanoTime();
        // fileSize is never positive on this path, so this call issues the HEAD request. A failed
        // lookup yields 0 rather than a failed future.
        ListenableFuture content = retrieveLength();

        // Raw types are used here, and the Integer length is cast inside apply.
        AsyncFunction asyncFunction = new AsyncFunction() {
            @Override
            public ListenableFuture apply(Object length) throws Exception {
                return applyLength((Integer) length);
            }

            public ListenableFuture<DownloadResult> applyLength(final Integer contentLength) throws Exception {
                // A length of zero or less covers three cases: no range support, no length header,
                // or a failed lookup. Each leaves only the first part in tasks, so it downloads
                // alone.
                if (contentLength > 0) {
                    Log.d(TAG, "File size=" + contentLength);
                    final int maxPartIndex = computePartCount(contentLength, maxParts, minChunkSize);
                    // Parts are created from the highest index down to 1 and appended. Appending
                    // firstPart and then reversing yields part order. Example with 3 parts: [2, 1]
                    // becomes [2, 1, first], which reverses to [first, 1, 2].
                    for (int i = maxPartIndex - 1; i > 0; i--) {
                        final int index = i;
                        final DownloadTask task = new DownloadTask(taskBuilder, 2) {
                            @Override
                            void onBeforeDownload() throws Exception {
                                Log.d(TAG, "[#" + managerId + "] notifyPartStart::addDownloadTasksAfterRetrieveContentLength() #" + index);
                                completeStartSignal();

                                // 若第一部分已下載至此部分，則結束此任務，以免下載錯誤的目標檔案。
                                ensurePartNotDownloaded(firstPart, contentLength, maxPartIndex, index);
                                assignRange(index, contentLength, maxPartIndex);
                            }
                        };
                        addTask(task);
                        addDownloadTask(task);
                    }
                    addDownloadTask(firstPart);
                    Collections.reverse(downloadTasks);
                } else {
                    Log.i(TAG, "Invalid file length:" + contentLength);
                }
                // The live tasks list is passed. These parts run once with no RetryCoordinator, so
                // a single part failure fails the whole result.
                return waitForAllParts(tasks);
            }
        };

        return Futures.transformAsync(content, asyncFunction, CallingThread.ANY);
    }

    private ListenableFuture<DownloadResult> runTasksWithRetry(List<Task> tasks) {
        Log.d(TAG, "task count:" + tasks.size());
        final SettableFuture<File> resultFuture = SettableFuture.create();
        // The coordinator completes resultFuture once every part has succeeded, or once a part
        // runs out of retries.
        attemptExecutor.submit(new RetryCoordinator(tasks, resultFuture, true));
        // ResultCollector runs when resultFuture completes, attached as a listener on
        // CallingThread.MAIN.
        final ListenableFutureTask<DownloadResult> resultTask = ListenableFutureTask.create(new ResultCollector(resultFuture));
        resultFuture.addListener(resultTask, CallingThread.MAIN);
        Futures.addCallback(resultTask, new FutureCallback<DownloadResult>() {
            public void onResult(DownloadResult result) {
            }

            @Override
            public void onSuccess(DownloadResult result) {
                onResult(result);
            }

            @Override
            public void onFailure(Throwable t) {
                // Only cancellation by the caller is forwarded: it cancels resultFuture and each
                // task in the list passed in, interrupting if the current thread is interrupted.
                if (resultTask.isCancelled()) {
                    boolean interrupt = Thread.currentThread().isInterrupted();
                    resultFuture.cancel(interrupt);
                    for (Future task : tasks) {
                        task.cancel(interrupt);
                    }
                }
            }

        }, CallingThread.ANY);
        return resultTask;
    }

    private ListenableFuture<DownloadResult> waitForAllParts(List<Task> parts) {
        long startNanos = System.nanoTime();
        // Tasks are submitted before the aggregate future is built, and the key is activated.
        executeTasks(parts, true);

        // allAsList fails as soon as any part fails, and cancelling it also cancels the parts.
        ListenableFuture<List<File>> allDownloads = Futures.allAsList(parts);
        final ListenableFutureTask<DownloadResult> resultTask = ListenableFutureTask.create(new ResultCollector(allDownloads));
        allDownloads.addListener(resultTask, CallingThread.MAIN);
        Futures.addCallback(resultTask, new FutureCallback<DownloadResult>() {
            public void onResult(DownloadResult result) {
            }

            @Override
            public void onSuccess(DownloadResult result) {
                onResult(result);
            }

            @Override
            public void onFailure(Throwable t) {
                if (resultTask.isCancelled()) {
                    boolean interrupt = Thread.currentThread().isInterrupted();
                    allDownloads.cancel(interrupt);
                }
            }

        }, CallingThread.ANY);
        return resultTask;
    }

    public ListenableFuture<DownloadResult> start(){
        // A manager can be started only once.
        if (status != 0) {
            throw new IllegalStateException("current status is" + status);
        }
        status = 1;
        // The task key is tag, or this manager itself when tag is null.
        taskBuilder = new Task.TaskBuilder(downloadUri, downloadTarget).setKey(tag != null ? tag : this).setPriority(priority).setThreadPriority(threadPriority);
        Log.d(TAG, "[#" + managerId + "] start() downloadUri=" + downloadUri);
        // A positive size from the builder skips the HEAD request.
        return fileSize > 0 ? startWithKnownSize() : startWithUnknownSize();
    }

    private ListenableFuture<Integer> retrieveLength() {
        if (fileSize > 0) {
            Log.d(TAG, "[#" + managerId + "] retrieveLength::immediateFuture");
            return Futures.immediateFuture(fileSize);
        }
        // Completed from the callback below. A failure is logged and turned into length 0, so
        // callers take the single-part path instead of failing.
        final SettableFuture<Integer> future = SettableFuture.create();
        final ListenableFutureTask<Integer> task = ListenableFutureTask.create(createLengthCallable(downloadUri, managerId));
        FutureUtils.attachOn(task, new FutureCallback<Integer>() {
            public void onLength(Integer length) {
                Log.d(TAG, "[#" + managerId + "] retrieveLength::onSuccess");
                future.set(length);
            }

            @Override
            public void onSuccess(Integer result) {
                onLength(result);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "[#" + managerId + "] retrieveLength::onFailure", t);
                future.set(0);
            }

        }, CallingThread.ANY);
        retrieveLengthExecutor.execute(task);
        return future;
    }

    static Callable<Integer> createLengthCallable(final URI uri, final int managerId) {
        return new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                return getLength();
            }

            public Integer getLength() throws Exception {
                // Makes two tries with Config's next timeouts, recording each failed pair through
                // recordConnectionTimeout and recordReadTimeout. A third try follows, and its
                // exception propagates.
                for (int i = 0; i < 2; i++) {
                    int connectTimeout = Config.INSTANCE.nextConnectionTimeout();
                    int readTimeout = Config.INSTANCE.nextReadTimeout();
                    try {
                        return requestLength(connectTimeout, readTimeout);
                    } catch (Throwable e) {
                        Config.INSTANCE.recordConnectionTimeout(connectTimeout);
                        Config.INSTANCE.recordReadTimeout(readTimeout);
                    }
                }
                return requestLength(Config.INSTANCE.nextConnectionTimeout(), Config.INSTANCE.nextReadTimeout());
            }

            private int requestLength(int connectTimeout, int readTimeout) throws Exception {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) uri.toURL().openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    // Sends a HEAD request with an open range. DownloadTask.supportsRanges on this
                    // connection decides whether a length is returned at all.
                    conn.setRequestProperty("Range", "bytes=0-");
                    if (connectTimeout > 0) {
                        conn.setConnectTimeout(connectTimeout);
                    }
                    if (readTimeout > 0) {
                        conn.setReadTimeout(readTimeout);
                    }
                    Log.d(TAG, "[#" + managerId + "] createGetFileLengthTask::isSupportByteRange start");
                    boolean supportsByteRangeAccess = DownloadTask.supportsRanges(conn);
                    Log.d(TAG, "[#" + managerId + "] createGetFileLengthTask::isSupportByteRange end");
                    if (!supportsByteRangeAccess) {
                        Log.i(TAG, "[#" + managerId + "] Server doesn't support byte range access. uri=" + uri);
                        // Returning 0 sends the caller down the single-part path.
                        return 0;
                    }
                    // HttpURLConnection gives -1 when the length is absent, which also leads to a
                    // single part.
                    return conn.getContentLength();
                } catch (Throwable e) {
                    // On failure the connection is closed and the error rethrown, so getLength can
                    // try again.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    throw e;
                }
            }
        };
    }

    private void executeTasks(List<Task> tasks, boolean tagTasks) {
        Log.d(TAG, "task count:" + tasks.size());
        final Object lock = executor.getTaskQueue();
        // Holding the queue lock makes the submissions and activateKey one step relative to the
        // list edits elsewhere. Retry rounds pass false, so they do not activate the key.
        synchronized (lock) {
            for (Task task : tasks) {
                executor.execute(task);
            }
            if (tagTasks) {
                executor.activateKey(tag);
            }
        }
    }

    private void shrinkThreadPool() {
        // Runs only when Config.canGrow() is true. It halves the core and maximum sizes together,
        // with a floor of 1: 8 becomes 4, and 1 stays 1 and is not reset. It is called before each
        // retry round.
        if (Config.INSTANCE.canGrow()) {
            final Object taskQueue = executor.getTaskQueue();
            synchronized (taskQueue) {
                int corePoolSize = executor.getCorePoolSize();
                int newPoolSize = corePoolSize / 2;
                if (newPoolSize <= 0) {
                    newPoolSize = 1;
                }
                if (corePoolSize != newPoolSize) {
                    Log.d(TAG, "newPoolSize:" + newPoolSize);
                    executor.setCorePoolSize(newPoolSize);
                    executor.setMaximumPoolSize(newPoolSize);
                }
            }
        }
    }

    /**
     * 計算任務的平均進度。
     */
    public double averageProgress() {
        // Averages each task's progress: values 1.0, 0.5 and 0 give 0.5. An empty list returns 0
        // before any division.
        if (tasks.isEmpty()) {
            return 0;
        }
        final Object taskQueue = executor.getTaskQueue();
        synchronized (taskQueue) {
            double totalProgress = 0;
            for (Task task : tasks) {
                totalProgress += task.getProgress();
            }
            return totalProgress / tasks.size();
        }
    }

    /**
     * hasFile is true only when a file is given and the part list is non-empty. Error reports use
     * the no-file form, so hasFile is false for them.
     */
    public static class DownloadResult {
        public final URI uri;
        public final File file;
        public final List<PartResult> parts;
        public final boolean hasFile;

        public static DownloadResult create(URI uri, File file, List<PartResult> parts) {
            return new DownloadResult(uri, file, parts);
        }

        public static DownloadResult create(URI uri, List<PartResult> parts) {
            return new DownloadResult(uri, null, parts);
        }

        private DownloadResult(URI uri, File file,List<PartResult> parts) {
            this.uri = uri;
            this.file =  file;
            this.parts = parts;
            hasFile = file != null && !CollectionUtils.isEmpty(parts);
        }
    }

    public static final class PartResult {
        public final int index;
        public final int startOffset;
        public final long totalBytes;
        public final long rangeEnd;
        public final long downloadedBytes;
        public final int attempts;
        public final String message;
        public final long elapsedMillis;
        public final List<Integer> rangeStarts;
        public final List<Integer> rangeEnds;
        public final Throwable error;

        /**
         * Reads the task's stats, then waits until the task completes to record its error. The
         * error is the cause of an ExecutionException, any other throwable such as a
         * CancellationException as is, or null on success.
         */
        PartResult(int index, DownloadTask task) {
            this.index = index;
            final DownloadTask.DownloadStats stats = task.getStats();
            startOffset = stats.attempts;
            totalBytes = stats.headerMs;
            rangeEnd = totalBytes;
            downloadedBytes = stats.copyMs;
            attempts = stats.errorCount;
            message = stats.setting;
            elapsedMillis = stats.contentLengthMs;
            rangeStarts = stats.connectTimeouts;
            rangeEnds = stats.readTimeouts;

            Throwable result;
            try {
                Uninterruptibles.getUninterruptibly(task);
                result = null;
            } catch (ExecutionException e) {
                result = e.getCause();
            } catch (Throwable t) {
                result = t;
            }
            error = result;
        }
    }

    /**
     * 下載失敗時拋出的 runtime 異常，附帶各部分的下載報告。
     */
    public static final class DownloadErrorException extends RuntimeException {
        public final DownloadResult report;

        public DownloadErrorException(Throwable cause, URI uri, Collection<PartResult> partResults) {
            // The message is the TAG constant. The report holds an immutable copy of the part
            // results and no file.
            super(TAG, cause);
            report = DownloadResult.create(uri, ImmutableList.copyOf(partResults));
        }
    }

    /**
     * Runs one attempt round: executes a list of tasks, then either finishes resultFuture or
     * submits a new coordinator with replacements for the parts that failed.
     */
    private final class RetryCoordinator implements Callable<Void> {
        private final List<Task> tasks;
        private final SettableFuture<File> resultFuture;
        private final boolean tagTasks;

        @Override
        public Void call() throws Exception {
            return runAttempt();
        }

        RetryCoordinator(List<Task> tasks, SettableFuture<File> resultFuture, boolean tagTasks) {
            this.tasks = tasks;
            this.resultFuture = resultFuture;
            this.tagTasks = tagTasks;
        }

        public Void runAttempt() throws Exception {
            // successfulAsList keeps positions and turns each failed or cancelled task into null,
            // so results[i] belongs to tasks[i].
            final ListenableFuture<List<File>> attemptFuture = Futures.successfulAsList(tasks);
            executeTasks(tasks, tagTasks);
            FutureUtils.attachOn(attemptFuture, new FutureCallback<List<File>>() {
                public void handleResults(List<File> results) {
                    // If the caller has cancelled, stop without retrying.
                    if (resultFuture.isCancelled()) {
                        return;
                    }
                    if (results == null) {
                        resultFuture.setException(new NullPointerException("result is null"));
                    } else {
                        Log.d(TAG, "Result list size:" + results.size());
                        List<Task> retryTasks = new ArrayList<>();
                        for (int i = 0; i < results.size(); i++) {
                            final File result = results.get(i);
                            if (result == null) {
                                final Task task = tasks.get(i);
                                // A failed part gets a new task while getRetryCount() is below 3.
                                // Otherwise the whole download fails and this round returns at
                                // once.
                                if (task.getRetryCount() < 3) {
                                    removeTask(task);
                                    removeDownloadTask(task);
                                    // The replacement takes the failed task's place in both lists,
                                    // so progress and part reports follow the new task.
                                    final DownloadTask retryTask = DownloadTask.retryOf(task, taskBuilder);
                                    retryTasks.add(retryTask);
                                    addTask(retryTask);
                                    addDownloadTask(retryTask);
                                } else {
                                    Log.d(TAG, "Exceed max retry!");
                                    resultFuture.setException(new RuntimeException("exceed max retry"));
                                    return;
                                }
                            }
                        }
                        if (resultFuture.isCancelled()) {
                            return;
                        }
                        if (!CollectionUtils.isEmpty(retryTasks)) {
                            // Each retry round halves the pool first, then runs the replacements
                            // in a fresh coordinator on attemptExecutor.
                            shrinkThreadPool();
                            Log.d(TAG, "Submit retryTasks:" + retryTasks);
                            attemptExecutor.submit(new RetryCoordinator(retryTasks, resultFuture, false));
                        } else {
                            Log.d(TAG, "All part success:" + results.get(0));
                            // Every part resolves to the same target file, so the first entry
                            // stands for the whole download.
                            resultFuture.set(results.get(0));
                        }
                    }
                }

                @Override
                public void onSuccess(List<File> results) {
                    handleResults(results);
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d(TAG, "onFailure:" + t);
                    resultFuture.setException(t);
                }

            }, CallingThread.MAIN);
            // Returns right away; the round finishes in the callback, which runs on
            // CallingThread.MAIN.
            return null;
        }
    }

    /**
     * Serves as the body of the result future: it runs after the awaited future is done and builds
     * either the success result or the error report.
     */
    private final class ResultCollector implements Callable<DownloadResult> {
        private final Future<?> doneFuture;

        @Override
        public DownloadResult call() throws Exception {
            return awaitResult();
        }

        private ResultCollector(Future<?> doneFuture) {
            this.doneFuture = doneFuture;
        }

        public DownloadResult awaitResult() throws Exception {
            // By now the awaited future has completed. cancel(false) leaves finished parts
            // unchanged and ends any still pending, so every task is done before part results are
            // read.
            for (ListenableFuture part : tasks) {
                part.cancel(false);
            }
            try {
                // 若下載失敗，這裡會拋出 ExecutionException。
                Uninterruptibles.getUninterruptibly(doneFuture);
                return DownloadResult.create(downloadUri, downloadTarget, collectPartResults());
            } catch (ExecutionException e) {
                Log.e(TAG, "start", e.getCause());
                // A failed download deletes the partly written target before the error is
                // reported.
                downloadTarget.delete();
                throw new DownloadErrorException(e.getCause(), downloadUri, collectPartResults());
            } catch (Throwable t) {
                Log.e(TAG, "start", t);
                downloadTarget.delete();
                throw new DownloadErrorException(t, downloadUri, collectPartResults());
            }
        }

        private List<PartResult> collectPartResults() {
            final List<PartResult> result = new ArrayList<>();
            int currentIndex = 0;
            // Position in downloadTasks becomes the part index. PartResult's wait on each task
            // returns at once, because every download task is also in tasks and was finished or
            // cancelled above.
            for (DownloadTask task : downloadTasks) {
                result.add(new PartResult(currentIndex, task));
                currentIndex++;
            }
            return result;
        }
    }
}
