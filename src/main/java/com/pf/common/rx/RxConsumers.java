package com.pf.common.rx;

import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

/**
 * Observers that hand each value to a consumer and only log the error.
 */
public final class RxConsumers {

    private RxConsumers() {
    }

    /**
     * Drops the values; logs the error.
     */
    public static <T> ConsumerObserver<T> ignore() {
        return of(Functions.<T>emptyConsumer());
    }

    /**
     * Hands each value to the consumer; logs the error (also one the consumer throws).
     */
    public static <T> ConsumerObserver<T> of(Consumer<? super T> onValue) {
        return new ConsumerObserver<>(onValue);
    }

    /**
     * Fits a Single, a Maybe or an Observable.
     */
    public static final class ConsumerObserver<T> implements SingleObserver<T>, MaybeObserver<T>, Observer<T> {
        private final Consumer<? super T> onValue;

        ConsumerObserver(Consumer<? super T> onValue) {
            this.onValue = onValue;
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onSuccess(T t) {
            onNext(t);
        }

        @Override
        public void onNext(T t) {
            try {
                onValue.accept(t);
            } catch (Throwable e) {
                LogErrorConsumer.INSTANCE.accept(e);
            }
        }

        @Override
        public void onError(Throwable e) {
            LogErrorConsumer.INSTANCE.accept(e);
        }

        @Override
        public void onComplete() {
        }
    }
}
