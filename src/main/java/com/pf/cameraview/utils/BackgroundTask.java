package com.pf.cameraview.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pf.makeupcam.camera.MakeupCameraController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A base class for running a background task to get some data, while catching any exceptions.
 * <p/>
 * Define data preparation by overriding {@link #doInBackground(Object[])}. If exception happened during
 * data preparation, {@link #onException(Throwable)} will be called. You may provide your exception handling
 * code by overriding this method - keep in mind this method will be run in UI thread.<br/>
 * If there is no exception, {@link #onPostExecute(Object)} will be called with the result data passing back.
 * Perform UI updates in this method as it is running in UI thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * Execute task in background thread
     *
     * @param params params passed to {@link #doInBackground(Object[])}
     */
    public void execute(final Params... params) {
        // Every call submits a new run of the same instance; the lock in runTask makes overlapping
        // runs of one task go one at a time.
        MakeupCameraController.cameraExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runTask(params);
            }
        });
    }

    /**
     * Each stage re-checks mCancelled, so a cancel seen at any point ends the run with
     * onCancelled. Every run posts exactly one of onPostExecute, onException or onCancelled.
     */
    private void runTask(Params... params) {
        synchronized (mLock) {
            // One message object carries this run's result or error to every UI callback it posts.
            TaskMessage message = new TaskMessage(this);
            if (!mCancelled.get()) {
                // onPreExecute is run on UI thread
                INTERNAL_HANDLER.postPreExecute(message);

                // onPreExecute is only posted, not awaited, so doInBackground may start before or
                // while it runs on the UI thread.
                if (!mCancelled.get()) {
                    try {
                        //noinspection unchecked
                        message.result = doInBackground(params);

                        // A result computed after cancellation is still handed to onCancelled.
                        if (!mCancelled.get()) {
                            // onPostExecute is run on UI thread
                            INTERNAL_HANDLER.postResult(message);
                        } else {
                            // onCancelled is run on UI thread
                            INTERNAL_HANDLER.postCancelled(message);
                        }
                    } catch (Throwable e) {
                        // On a cancelled run the error is dropped, and onCancelled gets a null
                        // result because the result assignment never happened.
                        if (!mCancelled.get()) {
                            message.error = e;
                            // onException is run on UI thread and may have delay if not yet finished
                            INTERNAL_HANDLER.postError(message);
                        } else {
                            // onCancelled is run on UI thread
                            INTERNAL_HANDLER.postCancelled(message);
                        }
                    }
                } else {
                    // onCancelled is run on UI thread
                    INTERNAL_HANDLER.postCancelled(message);
                }
            } else {
                // onCancelled is run on UI thread
                INTERNAL_HANDLER.postCancelled(message);
            }
        }

    }

    /**
     * Override this method to prepare data.
     *
     * @param params Params being passed
     * @return Result data to be passed to UI
     * @throws Throwable if anything goes wrong
     */
    protected abstract Result doInBackground(Params... params) throws Throwable;

    /**
     * Called before {@link #doInBackground(Object[])} starts. This method will be run on UI thread, so
     * perform UI updates here.
     */
    protected void onPreExecute() {
    }

    /**
     * Called after {@link #doInBackground(Object[])} finished without error.
     * This method will be run on UI thread, so perform UI updates here.
     */
    protected void onPostExecute(Result result) {
    }


    /**
     * Called if any error/exception occur in {@link #doInBackground(Object[])}. This will be run on
     * UI thread.
     *
     * @param throwable exception occurred
     */
    @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
    protected void onException(Throwable throwable) {
    }


    /**
     * Called on UI thread when the task was cancelled.
     *
     * @param result result of {@link #doInBackground(Object[])}, may be null
     */
    protected void onCancelled(Result result) {
    }

    /**
     * A handler to dispatch UI calling.
     */
    static class ResultHandler extends Handler {

        /**
         * Bound to the main looper, so callbacks run on the UI thread whichever thread loads this
         * class.
         */
        ResultHandler() {
            super(Looper.getMainLooper());
        }

        void postPreExecute(TaskMessage message) {
            dispatch(message, PRE_EXECUTE);
        }

        void postError(TaskMessage message) {
            dispatch(message, EXCEPTION);
        }

        void postCancelled(TaskMessage message) {
            dispatch(message, CANCELLED);
        }

        void postResult(TaskMessage message) {
            dispatch(message, POST_EXECUTE);
        }

        /**
         * obtainMessage takes a pooled Message that is already targeted at this handler.
         */
        void dispatch(TaskMessage message, int type) {
            Message msg = obtainMessage(type);
            msg.obj = message;
            msg.sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            TaskMessage message = (TaskMessage) msg.obj;
            // A message with no payload is ignored.
            if (message != null) {
                switch (msg.what) {
                    case PRE_EXECUTE:
                        //noinspection unchecked
                        message.task.onPreExecute();
                        break;
                    case POST_EXECUTE:
                        //noinspection unchecked
                        message.task.onPostExecute(message.result);
                        break;
                    case CANCELLED:
                        //noinspection unchecked
                        message.task.onCancelled(message.result);
                        break;
                    case EXCEPTION:
                        //noinspection unchecked
                        message.task.onException(message.error);
                        break;
                    case PROGRESS:
                        //noinspection unchecked
                        message.task.onProgressUpdate(message.progress);
                        break;
                }
            }
        }
    }

    /**
     * Called on the UI thread for PROGRESS messages.
     */
    protected void onProgressUpdate(final Progress progress) {
    }

    /**
     * An internal thread, which runs as a loop once started. The underline loop will run as a message
     * queue, letting other threads do send message to it.
     */
    private static class LooperThread extends Thread {

        @Override
        public void run() {
            // Make the thread is able to handle Looper calls
            Looper.prepare();

            // Must follow Looper.prepare, because the no-argument Handler constructor binds to the
            // current thread's looper.
            handler = new Handler();

            // Notify finish of running
            synchronized (lock) {
                // ready and handler are published under lock, so a thread waiting on lock sees
                // both once it reacquires the lock.
                lock.notifyAll();
                ready = true;
            }

            // Start message loop
            Looper.loop();
        }

        private Handler handler;
        private final Object lock = new Object();
        private boolean ready = false;

    }

    /**
     * Per-run carrier from the worker to the UI thread. The worker sets result or error before
     * posting the message that reads them.
     */
    private static class TaskMessage<Progress, Result> {
        final BackgroundTask task;
        Result result;
        Throwable error;
        Progress progress;

        TaskMessage(BackgroundTask task) {
            this.task = task;
        }
    }

    /**
     * Per-instance lock, so concurrent execute calls on one task run serially.
     */
    private final Object mLock = new Object();

    /**
     * Read from the worker thread at every stage, hence atomic.
     */
    private AtomicBoolean mCancelled = new AtomicBoolean(false);

    /**
     * Message codes only need to be distinct; their numeric order has no meaning.
     */
    private static final int PRE_EXECUTE = 1;
    private static final int POST_EXECUTE = 5;
    private static final int CANCELLED = 4;
    private static final int EXCEPTION = 3;
    private static final int PROGRESS = 2;

    /**
     * Example: 4 processors give 5 core threads and at most 9 threads.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    /**
     * Holds at most 128 waiting tasks. The pool grows past the core size only once this queue is
     * full, and rejects work when both the queue and the pool are full.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =
            new LinkedBlockingQueue<Runnable>(128);

    private static final LooperThread SERIAL_EXECUTOR = new LooperThread();

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // The number is shared by all threads this factory creates and starts at 1.
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * Idle threads above the core size exit after 1 second.
     */
    @SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
            POOL_WORK_QUEUE, THREAD_FACTORY);

    /**
     * Created at class initialisation and shared by all tasks.
     */
    private static final ResultHandler INTERNAL_HANDLER = new ResultHandler();
}
