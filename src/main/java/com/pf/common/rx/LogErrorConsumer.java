package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * The error consumer of a subscription whose errors are only logged.
 */
public enum LogErrorConsumer implements Consumer<Throwable> {
    INSTANCE;

    @Override
    public void accept(Throwable throwable) {
        Log.e("LogErrorConsumer", "Rx error", throwable);
    }
}
