package com.pf.common.rx;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

/**
 * Futures as RxJava sources.
 */
public final class RxConverters {

    private RxConverters() {
    }

    /**
     * A Single of the future's result (or failure), delivered on the executor; disposing it
     * cancels the future.
     */
    public static <T> Single<T> toSingle(final ListenableFuture<T> future, final Executor executor) {
        return Single.create(new SingleOnSubscribe<T>() {
            @Override
            public void subscribe(final SingleEmitter<T> emitter) {
                emitter.setCancellable(() -> future.cancel(false));
                Futures.addCallback(future, new FutureCallback<T>() {
                    @Override
                    public void onSuccess(T result) {
                        if (result == null) {
                            emitter.onError(new NullPointerException("The future gave null"));
                        } else {
                            emitter.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(t);
                        }
                    }
                }, executor);
            }
        });
    }
}
