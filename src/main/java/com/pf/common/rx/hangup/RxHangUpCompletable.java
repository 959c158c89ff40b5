package com.pf.common.rx.hangup;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.disposables.Disposable;

/**
 * Hangs up a Completable when its receiver is gone: the completion or the error is then dropped
 * instead of delivered.
 */
public final class RxHangUpCompletable {

    private RxHangUpCompletable() {
    }

    public static CompletableTransformer of(final HangupConditions.HangupCondition condition) {
        return new CompletableTransformer() {
            @Override
            public CompletableSource apply(final Completable upstream) {
                return new Completable() {
                    @Override
                    protected void subscribeActual(final CompletableObserver observer) {
                        upstream.subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                observer.onSubscribe(d);
                            }

                            @Override
                            public void onComplete() {
                                if (condition.pass()) {
                                    observer.onComplete();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (condition.pass()) {
                                    observer.onError(e);
                                }
                            }
                        });
                    }
                };
            }
        };
    }
}
