package com.pf.common.rx.hangup;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;

/**
 * Hangs up a Single when its receiver is gone: the result or the error is then dropped instead of
 * delivered.
 */
public final class RxHangUpSingle {

    private RxHangUpSingle() {
    }

    public static <T> SingleTransformer<T, T> create(final HangupConditions.HangupCondition condition) {
        return new SingleTransformer<T, T>() {
            @Override
            public SingleSource<T> apply(final Single<T> upstream) {
                return new Single<T>() {
                    @Override
                    protected void subscribeActual(final SingleObserver<? super T> observer) {
                        upstream.subscribe(new SingleObserver<T>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                observer.onSubscribe(d);
                            }

                            @Override
                            public void onSuccess(T t) {
                                if (condition.pass()) {
                                    observer.onSuccess(t);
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
