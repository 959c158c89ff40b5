package com.pf.common.rx;

import android.os.PowerManager;

import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * Operators on RxJava 2 sources.
 */
public final class Rx2Ops {

    private Rx2Ops() {
    }

    public static final class OnCompletable {

        private OnCompletable() {
        }

        /**
         * The completable that the callable makes, run while the wake lock is held: the lock is
         * taken on subscribe and let go when the work ends, fails or is disposed.
         */
        public static Completable withWakeLock(final PowerManager.WakeLock wakeLock,
                                               final Callable<? extends CompletableSource> source) {
            return Completable.using(new Callable<PowerManager.WakeLock>() {
                @Override
                public PowerManager.WakeLock call() {
                    wakeLock.acquire();
                    return wakeLock;
                }
            }, new Function<PowerManager.WakeLock, CompletableSource>() {
                @Override
                public CompletableSource apply(PowerManager.WakeLock lock) {
                    return Completable.defer(source);
                }
            }, new Consumer<PowerManager.WakeLock>() {
                @Override
                public void accept(PowerManager.WakeLock lock) {
                    if (lock.isHeld()) {
                        lock.release();
                    }
                }
            });
        }
    }
}
