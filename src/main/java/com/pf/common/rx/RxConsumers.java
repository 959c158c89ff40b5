package com.pf.common.rx;

import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.Functions;

import java.util.concurrent.atomic.AtomicReference;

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
     * Fits a Single, a Maybe or an Observable; disposing it (subscribeWith hands it back) ends
     * the subscription.
     */
    public static final class ConsumerObserver<T> implements SingleObserver<T>, MaybeObserver<T>, Observer<T>, Disposable {
        private final Consumer<? super T> onValue;
        private final AtomicReference<Disposable> upstream = new AtomicReference<>();

        ConsumerObserver(Consumer<? super T> onValue) {
            this.onValue = onValue;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // The first subscription is the one dispose ends; one that comes after a dispose ends at once.
            if (!upstream.compareAndSet(null, d) && upstream.get() == DisposableHelper.DISPOSED) {
                d.dispose();
            }
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(upstream);
        }

        @Override
        public boolean isDisposed() {
            return upstream.get() == DisposableHelper.DISPOSED;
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
