/*
 * Adds a callback interface to AsyncTask. doInBackground wraps the abstract doInBackgroundWork and
 * saves any Throwable instead of throwing on the worker thread. onPostExecute then runs on the
 * main thread, routing to deliverResult or deliverError and always calling onFinish. Cancellation
 * goes to onCancel and then onFinish. By default each hook calls the Callback set through
 * executeWith or executeOnExecutorWith. Subclasses may override the hooks instead, which skips the
 * callback unless they call super.
 */
package com.pf.common.utility;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * 이 클래스는 AsyncTask<?, ?, T> 를 녹여서 콜백 기법을 지원하도록 한 것이다.
 */
public abstract class ObservableAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Only one of onSuccess, onError or onCancel fires per run, followed by onComplete.
     */
    public static interface Callback<Result> {
        void onSuccess(ObservableAsyncTask<?, ?, Result> task, Result result);

        void onError(ObservableAsyncTask<?, ?, Result> task, Throwable t) throws Throwable;

        void onComplete(ObservableAsyncTask<?, ?, Result> task, Result result);

        void onCancel(ObservableAsyncTask<?, ?, Result> task, Result result);
    }

    public static class EmptyCallback<Result> implements Callback<Result> {
        @Override
        public void onSuccess(ObservableAsyncTask<?, ?, Result> task, Result result) {

        }

        @Override
        public void onError(ObservableAsyncTask<?, ?, Result> task, Throwable t) throws Throwable {
            // 오류를 그대로 다시 던진다.
            throw t;
        }

        @Override
        public void onComplete(ObservableAsyncTask<?, ?, Result> task, Result result) {

        }

        @Override
        public void onCancel(ObservableAsyncTask<?, ?, Result> task, Result result) {

        }
    }

    /**
     * A shared no-op callback whose onError rethrows, so unhandled background errors still surface
     * on the main thread.
     */
    private static final Callback<?> EMPTY_CALLBACK = new EmptyCallback<Object>();

    private Callback<Result> callback = emptyCallback();
    private Throwable error;

    public ObservableAsyncTask() {
    }

    /**
     * 백그라운드로 수행해야 할 일을 서브클래스에서 구현한다.
     */
    protected abstract Result doInBackgroundWork(Params... params) throws Throwable;

    @SuppressWarnings("unchecked")
    private static <Result> Callback<Result> emptyCallback() {
        return (Callback<Result>) EMPTY_CALLBACK;
    }

    /**
     * When doInBackgroundWork throws, the error is saved and null is returned, so onPostExecute
     * receives null and picks the error path.
     */
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doInBackgroundWork(params);
        } catch (Throwable t) {
            // forward the error to post-completion phase
            this.error = t;
            return null;
        }
    }

    /**
     * 오버라이드 방지를 위해 선언
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Result result) {
        // deliverError may throw any Throwable, and it is rethrown through Exceptions.propagate.
        // The finally still runs onFinish with the null result.
        try {
            if (this.error == null) {
                // deliver with the valid result
                deliverResult(result);
            } else {
                try {
                    deliverError(this.error);
                } catch (Throwable t) {
                    throw Exceptions.propagate(t);
                }
            }
        } finally {
            onFinish(result);
        }
    }

    /**
     * 백그라운드 처리 완료 후 메인스레드에서 처리할 일을 구현할 수 있다.
     * 서브클래스에서는 onPostExecute() 에 직접 처리하는 것이 아니라, 이 메소드를 구현하면 된다.
     */
    protected void deliverResult(Result result) {
        callback.onSuccess(this, result);
    }

    /**
     * 백그라운드에서 오류가 발생했을 때 콜백 처리를 한다.
     * @param t non-nullable object
     */
    protected void deliverError(Throwable t) throws Throwable {
        callback.onError(this, t);
    }

    /**
     * AsyncTask calls this instead of onPostExecute for a cancelled task, so onFinish is reached
     * here as well.
     */
    @Override
    protected void onCancelled(Result result) {
        callback.onCancel(this, result);
        onFinish(result);
    }

    protected void onFinish(Result result) {
        callback.onComplete(this, result);
    }

    /**
     * Runs on AsyncTask's THREAD_POOL_EXECUTOR, so several tasks can run at once.
     */
    public ObservableAsyncTask<Params, Progress, Result> executeWith(Callback<Result> callback, Params... params) {
        return executeOnExecutorWith(callback, THREAD_POOL_EXECUTOR, params);
    }

    public ObservableAsyncTask<Params, Progress, Result> executeOnExecutorWith(Callback<Result> callback,
            Executor executor, Params... params) {
        // A null callback keeps the current one, by default the empty callback.
        if (callback != null) {
            this.callback = callback;
        }
        executeOnExecutor(executor, params);
        return this;
    }
}
