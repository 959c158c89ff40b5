package com.pf.common.utility;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 논블로킹으로 로딩 처리하는 AsyncList.
 */
public class AsyncList<T> extends AbstractList<T> {
    /**
     * Empty until the load delivers, so size() is 0 and get() throws before then.
     */
    private List<? extends T> items = Collections.emptyList();
    private ObservableAsyncTask<?, ?, List<? extends T>> loadTask;

    /**
     * Loading starts as soon as the list is constructed. The result, error and finish hooks run on
     * the main thread through AsyncTask's post-execute step.
     */
    public AsyncList(final Callable<? extends List<? extends T>> loader) {
        new ObservableAsyncTask<Void, Void, List<? extends T>>() {
            @Override
            protected void onPreExecute() {
                // keep a reference to the running task
                loadTask = this;
            }

            @Override
            protected List<? extends T> doInBackgroundWork(Void... params) throws Throwable {
                // actual async loading, off the main thread
                return loader.call();
            }

            @Override
            protected void deliverResult(List<? extends T> items) {
                // apply the result items
                AsyncList.this.items = items;
                // The items are swapped in before onLoaded(), so the hook already sees the new
                // contents.
                onLoaded();
            }

            @Override
            protected void deliverError(Throwable t) throws Throwable {
                // forward errors
                onError(t);
            }

            @Override
            protected void onFinish(List<? extends T> result) {
                // onFinish runs in a finally block, so the task reference is cleared after both
                // success and error.
                loadTask = null;
                onFinished();
            }
        }.execute();
    }

    protected void onLoaded() {
    };

    protected void onFinished() {
    }

    /**
     * By default the error is rethrown from the main-thread delivery. Override this to handle load
     * failures instead.
     */
    protected void onError(Throwable t) throws Throwable {
        // default to re-throw
        throw Exceptions.propagate(t);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int index) {
        // forward the call to the loaded items
        return items.get(index);
    }

    @Override
    public int size() {
        // forward the call to the loaded items
        return items.size();
    }

}
