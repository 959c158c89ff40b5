package com.pf.common.rx;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;

/**
 * Observers for a Completable whose end needs no more than an action, and whose error is only
 * logged.
 */
public final class RxSchedulers {

    private RxSchedulers() {
    }

    /**
     * Logs the error; does nothing on completion.
     */
    public static CompletableObserver subscriber() {
        return subscriber(Functions.EMPTY_ACTION);
    }

    /**
     * Runs the action on completion; logs the error (also one the action throws).
     */
    public static CompletableObserver subscriber(final Action onComplete) {
        return new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
                try {
                    onComplete.run();
                } catch (Throwable t) {
                    LogErrorConsumer.INSTANCE.accept(t);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogErrorConsumer.INSTANCE.accept(e);
            }
        };
    }
}
