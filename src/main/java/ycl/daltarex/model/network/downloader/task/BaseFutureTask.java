package ycl.daltarex.model.network.downloader.task;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * A piece of download work whose outcome is a future: download() runs the work and ends the
 * future with the result or the failure.
 */
public abstract class BaseFutureTask<Result> {

    protected final SettableFuture<Result> future = SettableFuture.create();

    /**
     * Does the work on the calling thread.
     */
    public abstract void download();

    public ListenableFuture<Result> getFuture() {
        return future;
    }

    /**
     * Ends the task with an error instead of a result.
     */
    public void setError(ResponseError error) {
        future.setException(error);
    }

    public boolean cancel() {
        return future.cancel(true);
    }
}
