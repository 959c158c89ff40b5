/*
 * Contract for one file download that can be polled for progress, awaited as a ListenableFuture,
 * observed as an RxJava Single with progress along the way, or cancelled.
 */
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.Pair2.FilePair;
import com.pf.common.network.Pair2.ProgressPair;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

public interface Download {
    double getProgress();

    ListenableFuture<FilePair> download(ProgressListener listener);

    Single<FilePair> observe();

    Single<FilePair> observe(Consumer<ProgressPair> progressConsumer);

    Single<FilePair> observe(Consumer<ProgressPair> progressConsumer, Scheduler observeScheduler);

    boolean cancel();
}
