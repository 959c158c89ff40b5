/*
 * Runs request and download tasks on a PriorityThreadPool whose threads get the given Android
 * thread priority. Each request first waits on a pluggable resolver future, which may itself run
 * tasks on the same pool through taskExecutor, and is put on the pool only once that future
 * completes. shutdown and cancelAll both pause running tasks through the pool, and the static
 * verbose flag turns on request and response logging in RequestTask.
 */
package com.pf.common.network;

import android.net.http.HttpResponseCache;
import android.os.Process;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.io.File;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Handles a collection of threads that execute network tasks by priority using
 * {@link PriorityThreadPool}.
 */
public final class NetworkTaskManager {
	/**
	 * Volatile because RequestTask reads it on worker threads while any thread may set it.
	 */
	private static volatile boolean verbose = false;

	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Sizes the pool from the core count, with core size equal to max: 4 processors give 8 core
	 * and 8 maximum threads.
	 */
	private static final int maxPoolSize = 2 * cpuCount;
	private static final int corePoolSize  = maxPoolSize;
	private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
	/**
	 * An already completed future, so enqueue waits on no request before submitting the task.
	 */
	private static final StringTaskLauncher defaultResolver = new StringTaskLauncher() {
		@Override
		public ListenableFuture<String> startTask(TaskExecutor executor) {
			return Futures.immediateFuture("");
		}
	};

	/**
	 * Given to the resolver so it can run its own request tasks on this pool and observe each as a
	 * Single.
	 */
	private final TaskExecutor taskExecutor = new TaskExecutor() {
		@Override
		public <T> Single<T> execute(RequestTask<T> task) {
			threadPool.execute(task);
			return Single.fromFuture(task.getFuture());
		}
	};

	public interface TaskExecutor {
		<T> Single<T> execute(RequestTask<T> task);
	}

	/**
	 * Thread pool to run tasks,
	 */
	private final PriorityThreadPool threadPool;
	private final StringTaskLauncher urlResolver;

	/**
	 * The priority determines which task should be executed first if more than 1 task is enqueued
	 */
	public enum TaskPriority {
		LOW,
		NORMAL,
		HIGH
	}

	public NetworkTaskManager() {
		this(defaultResolver);
	}

	public NetworkTaskManager(StringTaskLauncher urlResolver) {
		this(urlResolver, Process.THREAD_PRIORITY_DEFAULT);
	}

	public NetworkTaskManager(StringTaskLauncher urlResolver, int priority) {
		// Uses the default sizing with a 30-second keep-alive for idle threads.
		this(maxPoolSize, corePoolSize, 30, keepAliveUnit, urlResolver, priority);
	}

	/**
	 * Constructor
	 *
	 * @param maxPoolSize Maximum number of threads of pool
	 * @param corePoolSize Core number of threads of pool
	 * @param keepAliveTime Idle thread keeps alive for this time then may be recycled.
	 * @param keepAliveUnit Time unit for the above time
	 */
	public NetworkTaskManager(int maxPoolSize,
	                          int corePoolSize,
	                          long keepAliveTime,
	                          TimeUnit keepAliveUnit,
	                          StringTaskLauncher urlResolver,
	                          int priority) {

		threadPool = PriorityThreadPool.create(maxPoolSize, corePoolSize, keepAliveTime, keepAliveUnit,
		                                       newThreadFactory(priority));

		this.urlResolver = Preconditions2.checkNotNull(urlResolver);;
	}

	private static ThreadFactory newThreadFactory(int priority) {
		return new ThreadFactoryBuilder()
				.setPrefixedName("NetworkTaskManager")
				.setPriority(priority)
				.build();
	}

	public <Result> Single<Result> enqueueRx(final RequestTask<Result> task, Scheduler scheduler) {
        Single<Result> single = Single.fromFuture(enqueue(task));
		// Single.fromFuture blocks its subscriber until the future completes, so a scheduler moves
		// that wait off the subscribing thread; with null, the subscribing thread blocks.
		return scheduler != null? single.subscribeOn(scheduler) : single;
	}

	public <Result> ListenableFuture<Result> enqueue(final RequestTask<Result> task) {
		return ChainableFuture
				.wrap(urlResolver.startTask(taskExecutor))
				.transformAsync(new AsyncFunction<String, Result>() {
					@Override
					public ListenableFuture<Result> apply(String url) throws Exception {
						threadPool.execute(task);
						return task.getFuture();
					}
				});
	}

	public ListenableFuture<File> enqueueDownload(final MultipartDownloadTask task) {
		// Download tasks skip the resolver and go straight to the pool.
		threadPool.execute(task);
		return task.getFuture();
	}

	public ListenableFuture<String> resolveUrl() {
		return urlResolver.startTask(taskExecutor);
	}

	public Completable shutdown() {
		// pause existing tasks
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                threadPool.pauseAll();
                // shutdown pool
                threadPool.shutdown();

                try {
                    threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                } catch (Throwable t) {
                    throw Exceptions.propagate(t);
                }
            }
        });
	}

    public void cancelAll() {
        // Only pauses tasks through the pool; unlike shutdown, it does not shut the pool down.
        threadPool.pauseAll();
    }

	public static void installHttpCache(String cacheDirName, long cacheSize, CapacityUnit cacheSizeUnit) {
		try {
			// The cache goes in a subfolder of the app cache directory with its size converted to
			// bytes; failures are only logged, so the app carries on without a cache.
			HttpResponseCache.install(new File(PfCommon.getContext().getCacheDir(), cacheDirName),
			                          cacheSizeUnit.toBytes(cacheSize));
		} catch (Throwable t) {
			Log.e("NetworkTaskManager", "HTTP response cache installation failed:", t);
		}
	}

	public static void setVerbose(boolean value) {
		verbose = value;
	}

	public static boolean isVerbose() {
		return verbose;
	}
}
