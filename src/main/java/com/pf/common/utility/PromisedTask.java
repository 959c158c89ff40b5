package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import com.pf.common.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

/**
 * A task that turns a parameter into a result on a background thread, and hands the result on to
 * the tasks chained with {@link #then}. A failure ({@link #fail}) or a cancel travels down the
 * chain, so the last task (usually a {@link ResultCallback}) hears of it in onError/onCancelled.
 *
 * @param <TParam>    what {@link #run} takes
 * @param <TProgress> kind of progress the task reports
 * @param <TResult>   what {@link #run} gives
 */
public abstract class PromisedTask<TParam, TProgress, TResult> {

    /**
     * The pool that runs tasks (and any background work that wants the same threads).
     */
    public static final ExecutorService EXECUTOR =
            Executors.newCachedThreadPool(NamedThreadFactory.withPrefix("PromisedTask"));

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Executor MAIN_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                MAIN.post(command);
            }
        }
    };

    private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    private final Object lock = new Object();
    private final List<PromisedTask<? super TResult, ?, ?>> nexts = new ArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private State state = State.PENDING;
    private TResult result;
    private TaskError error;
    private long delayMs;
    private final Object runnerLock = new Object();
    private Thread runner;
    /** The task cancelled itself in its run: its chain was let go, and a fail() still reaches onError. */
    private boolean cancelledInRun;
    Executor executor = EXECUTOR;

    /**
     * The work of the task; runs on the task's executor. Throw (or call {@link #fail}) to fail.
     */
    protected abstract TResult run(TParam param) throws TaskError;

    /**
     * Starts the task with the given parameter; a task runs once.
     */
    public PromisedTask<TParam, TProgress, TResult> execute(final TParam param) {
        synchronized (lock) {
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runNow(param);
            }
        });
        return this;
    }

    /**
     * Starts the task on the given executor instead of its own.
     */
    public PromisedTask<TParam, TProgress, TResult> executeOn(Executor executor, TParam param) {
        this.executor = executor;
        return execute(param);
    }

    private void runNow(TParam param) {
        synchronized (runnerLock) {
            runner = Thread.currentThread();
        }
        try {
            if (delayMs > 0) {
                Thread.sleep(delayMs);
            }
            if (isCancelled()) {
                return;
            }
            TResult r = PromisedTask.this.run(param);
            deliverResult(r);
        } catch (TaskError e) {
            fail(e);
        } catch (InterruptedException e) {
            cancel();
        } catch (RuntimeException e) {
            fail(new TaskError(e));
        } finally {
            synchronized (runnerLock) {
                runner = null;
                // An interrupt meant for this run must not reach the next work of the thread.
                Thread.interrupted();
            }
        }
    }

    /**
     * Waits this long before {@link #run} is called.
     */
    public PromisedTask<TParam, TProgress, TResult> delay(long ms) {
        delayMs = ms;
        return this;
    }

    /**
     * Hands the result of this task to {@code next} once it is there, and returns {@code next}.
     * If this task has already ended, {@code next} starts (or fails, or is cancelled) at once.
     */
    @SuppressWarnings("unchecked")
    public <TNextProgress, TNextResult> PromisedTask<TResult, TNextProgress, TNextResult> then(
            PromisedTask<? super TResult, TNextProgress, TNextResult> next) {
        State s;
        synchronized (lock) {
            s = state;
            if (s == State.PENDING || s == State.RUNNING) {
                nexts.add(next);
            }
        }
        if (s == State.DONE) {
            next.execute(result);
        } else if (s == State.FAILED) {
            next.fail(error);
        } else if (s == State.CANCELLED) {
            next.cancel();
        }
        return (PromisedTask<TResult, TNextProgress, TNextResult>) next;
    }

    /**
     * A Single of this task's result: each subscriber chains a task that takes the result (a null
     * one is an error, as RxJava holds no null), the failure's TaskError or, on a cancel, a
     * CancellationException.
     */
    public Single<TResult> toSingle() {
        return Single.create(new SingleOnSubscribe<TResult>() {
            @Override
            public void subscribe(final SingleEmitter<TResult> emitter) {
                then(new PromisedTask<TResult, Void, Void>() {
                    @Override
                    protected Void run(TResult r) {
                        if (r == null) {
                            emitter.tryOnError(new NullPointerException("The task gave null"));
                        } else {
                            emitter.onSuccess(r);
                        }
                        return null;
                    }

                    @Override
                    protected void onError(TaskError e) {
                        emitter.tryOnError(e);
                    }

                    @Override
                    protected void onCancelled() {
                        emitter.tryOnError(new CancellationException());
                    }
                });
            }
        });
    }

    /**
     * A Completable of this task: it completes when the task ends, whatever (even null) its
     * result; it fails as {@link #toSingle()} does.
     */
    public Completable toCompletable() {
        return Completable.create(emitter -> then(new PromisedTask<TResult, Void, Void>() {
            @Override
            protected Void run(TResult r) {
                emitter.onComplete();
                return null;
            }

            @Override
            protected void onError(TaskError e) {
                emitter.tryOnError(e);
            }

            @Override
            protected void onCancelled() {
                emitter.tryOnError(new CancellationException());
            }
        }));
    }

    /**
     * Ends the task with its result and starts the chained tasks with it. Subclasses may act on
     * the result first and then call this.
     */
    protected void deliverResult(TResult r) {
        List<PromisedTask<? super TResult, ?, ?>> toRun;
        synchronized (lock) {
            if (state != State.RUNNING) {
                return;
            }
            result = r;
            state = State.DONE;
            toRun = takeNexts();
        }
        for (PromisedTask<? super TResult, ?, ?> next : toRun) {
            next.execute(r);
        }
        finished.countDown();
    }

    /**
     * Fails the task (and every task chained after it) with the given error code.
     */
    public void fail(int errorCode) {
        fail(new TaskError().setErrorCode(errorCode));
    }

    /**
     * Fails the task (and every task chained after it). A task that has ended stays as it is, but
     * one that cancelled itself in its run still hears of the failure in onError (see cancel).
     */
    public void fail(final TaskError e) {
        List<PromisedTask<? super TResult, ?, ?>> toFail;
        synchronized (lock) {
            if (state == State.CANCELLED && cancelledInRun) {
                // cancel() then fail() in run: the task handles the error itself, its chain hears nothing
                cancelledInRun = false;
                error = e;
                state = State.FAILED;
                toFail = new ArrayList<>();
            } else if (state == State.DONE || state == State.FAILED || state == State.CANCELLED) {
                return;
            } else {
                error = e;
                state = State.FAILED;
                toFail = takeNexts();
            }
        }
        hook(new Runnable() {
            @Override
            public void run() {
                onError(e);
            }
        });
        for (PromisedTask<? super TResult, ?, ?> next : toFail) {
            next.fail(e);
        }
        finished.countDown();
    }

    /**
     * Cancels the task and every task chained after it; a run in progress goes on, and its
     * result is dropped.
     *
     * @return false when the task had already ended
     */
    public boolean cancel() {
        return cancel(false);
    }

    /**
     * As {@link #cancel()}; with mayInterruptIfRunning, the thread of a run in progress is also
     * interrupted, so that waiting or blocking I/O in {@link #run} stops. A task that cancels
     * itself in its run lets its chain go (the tasks after it hear nothing and may be chained
     * elsewhere), and a fail() after that still reaches its own onError.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        List<PromisedTask<? super TResult, ?, ?>> toCancel;
        boolean inRun;
        synchronized (runnerLock) {
            inRun = runner == Thread.currentThread();
        }
        synchronized (lock) {
            if (state == State.DONE || state == State.FAILED || state == State.CANCELLED) {
                return false;
            }
            state = State.CANCELLED;
            toCancel = takeNexts();
            if (inRun) {
                cancelledInRun = true;
                toCancel.clear();
            }
        }
        hook(new Runnable() {
            @Override
            public void run() {
                onCancelled();
            }
        });
        for (PromisedTask<? super TResult, ?, ?> next : toCancel) {
            next.cancel(mayInterruptIfRunning);
        }
        finished.countDown();
        if (mayInterruptIfRunning) {
            synchronized (runnerLock) {
                if (runner != null) {
                    runner.interrupt();
                }
            }
        }
        return true;
    }

    private List<PromisedTask<? super TResult, ?, ?>> takeNexts() {
        List<PromisedTask<? super TResult, ?, ?>> list = new ArrayList<>(nexts);
        nexts.clear();
        return list;
    }

    void hook(Runnable r) {
        r.run();
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return state == State.CANCELLED;
        }
    }

    public boolean isDone() {
        synchronized (lock) {
            return state == State.DONE || state == State.FAILED || state == State.CANCELLED;
        }
    }

    /**
     * Waits for the task to end and gives its result.
     *
     * @throws TaskError the error the task failed with, or a cancel
     */
    public TResult get() throws InterruptedException, TaskError {
        finished.await();
        synchronized (lock) {
            if (state == State.FAILED) {
                throw error;
            }
            if (state == State.CANCELLED) {
                throw new TaskError().setErrorMessage("cancelled");
            }
            return result;
        }
    }

    /**
     * As {@link #get()}, waiting at most the given time; null when the task has not ended.
     */
    public TResult get(long timeout, TimeUnit unit) throws InterruptedException, TaskError {
        if (!finished.await(timeout, unit)) {
            return null;
        }
        return get();
    }

    /**
     * Called when the task fails; by default hands the error code to {@link #onError(int)}.
     */
    protected void onError(TaskError error) {
        onError(error.errorCode);
    }

    protected void onError(int errorCode) {
    }

    protected void onCancelled() {
    }

    protected void onProgress(int progress) {
    }

    /**
     * Tells the task that the server answered with an HTTP error status.
     */
    protected void notifyNetworkError(int status) {
        onNetworkError(status);
    }

    protected void onNetworkError(int status) {
    }

    /**
     * Runs the tasks in turn with the same parameter until one succeeds (a retry chain). The
     * result is the first success; when every task fails, the error of the last.
     */
    public static <P, G, R> PromisedTask<P, G, R> sequence(final List<? extends PromisedTask<P, G, R>> tasks) {
        return new PromisedTask<P, G, R>() {
            @Override
            protected R run(P param) throws TaskError {
                TaskError last = new TaskError().setErrorMessage("no task");
                for (PromisedTask<P, G, R> task : tasks) {
                    if (isCancelled()) {
                        task.cancel();
                        continue;
                    }
                    task.executor = CURRENT_THREAD;
                    try {
                        return task.execute(param).get();
                    } catch (InterruptedException e) {
                        cancel();
                        return null;
                    } catch (TaskError e) {
                        last = e;
                    }
                }
                throw last;
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                for (PromisedTask<P, G, R> task : tasks) {
                    task.cancel(mayInterruptIfRunning);
                }
                return super.cancel(mayInterruptIfRunning);
            }
        };
    }

    /**
     * Runs every task with the same parameter, side by side; the result lists their results in
     * order. The first failure fails the whole.
     */
    public static <P, R> PromisedTask<P, Void, List<R>> all(final List<? extends PromisedTask<P, ?, R>> tasks) {
        return new PromisedTask<P, Void, List<R>>() {
            @Override
            protected List<R> run(P param) throws TaskError {
                for (PromisedTask<P, ?, R> task : tasks) {
                    task.execute(param);
                }
                List<R> results = new ArrayList<>();
                try {
                    for (PromisedTask<P, ?, R> task : tasks) {
                        results.add(task.get());
                    }
                } catch (InterruptedException e) {
                    cancel();
                } catch (TaskError e) {
                    for (PromisedTask<P, ?, R> task : tasks) {
                        task.cancel();
                    }
                    throw e;
                }
                return Collections.unmodifiableList(results);
            }
        };
    }

    private static final Executor CURRENT_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    /**
     * The end of a chain: gets the result, the error or the cancel of the task before it, on the
     * main thread.
     */
    public abstract static class ResultCallback<T> extends PromisedTask<T, Void, Void> {

        public ResultCallback() {
            executor = MAIN_EXECUTOR;
        }

        @Override
        protected final Void run(T result) {
            onDone(result);
            return null;
        }

        @Override
        void hook(Runnable r) {
            MAIN_EXECUTOR.execute(r);
        }

        /**
         * The result of the task before this one, on the main thread.
         */
        protected void onDone(T result) {
        }
    }

    /**
     * Why a task failed: an error code (negative for the app's own, else an HTTP status) and a
     * message or a cause.
     */
    public static class TaskError extends Exception {
        public int errorCode;
        private String errorMessage;

        public TaskError() {
        }

        public TaskError(Throwable cause) {
            super(cause);
            errorMessage = cause != null ? cause.getMessage() : null;
        }

        public TaskError setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public TaskError setErrorMessage(String message) {
            errorMessage = message;
            return this;
        }

        @Override
        public String getMessage() {
            return errorMessage;
        }

        @Override
        public String toString() {
            return "TaskError{errorCode=" + errorCode + ", message=" + errorMessage + "}";
        }
    }
}
