/*
 * Base for one download whose outcome is a settable future of the target file, with progress
 * pushed to a concurrent set of listeners. Subclasses supply getProgress, complete or fail
 * resultFuture, and call notifyProgress to fan progress out. download() registers an optional
 * listener and maps the finished file to a key-and-file pair. Each observe() call builds its own
 * replaying subject, fed by a new listener and by a callback on resultFuture, and reduces that
 * stream to the first state at exactly 1.0. cancel() acts only on resultFuture, so both result
 * paths see it through that future.
 */
package com.pf.common.network;

import com.google.common.base.Function;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.MultipartDownloadTask.DownloadKey2;
import com.pf.common.network.Pair2.FilePair;
import com.pf.common.network.Pair2.ProgressPair;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.util.Collection;

public abstract class BaseDownload implements Download {
    private final DownloadKey2 key;
    private final File file;
    private final SettableFuture<File> resultFuture;
    /**
     * A concurrent set, so observe or download can add listeners while notifyProgress iterates on
     * another thread; adding the same listener twice keeps one entry.
     */
    private final Collection<ProgressListener> listeners;

    public BaseDownload(DownloadKey2 key, File file) {
        this.resultFuture = SettableFuture.create();
        this.listeners = Sets.newConcurrentHashSet();
        this.key = key;
        this.file = file;
    }

    /**
     * Listeners are never removed, so each observe() call leaves one listener in the set for the
     * life of this download.
     */
    private void addListener(ProgressListener listener) {
        listeners.add(Preconditions2.checkNotNull(listener));
    }

    /**
     * Calls each listener on the caller's thread; a listener that throws ends the loop for the
     * ones after it.
     */
    protected void notifyProgress(double progress) {
        for (ProgressListener l : listeners) {
            l.onProgress(progress);
        }
    }

    public final DownloadKey2 getKey() {
        return key;
    }

    public final File getFile() {
        return file;
    }

    public final SettableFuture<File> getResultFuture() {
        return resultFuture;
    }

    @Override
    public Single<FilePair> observe() {
        return observe(null, null);
    }

    @Override
    public Single<FilePair> observe(Consumer<ProgressPair> progressConsumer) {
        return observe(progressConsumer, null);
    }

    @Override
    public Single<FilePair> observe(Consumer<ProgressPair> progressConsumer, Scheduler observeScheduler) {
        // doOnNext needs a non-null consumer, so a null one becomes a NoOpConsumer.
        if (progressConsumer == null) progressConsumer = new NoOpConsumer();
        Observable<ProgressState> o = createObservable(this);
        return toResultObservable(o, progressConsumer, observeScheduler);
    }

    @Override
    public ListenableFuture<FilePair> download(final ProgressListener listener) {
        if (listener != null) addListener(listener);
        return Futures.transform(getResultFuture(), new Function<File, FilePair>() {
            @Override
            public FilePair apply(File file) {
                return complete(file);
            }

            public FilePair complete(File file) {
                return new CompletedDownload(getKey(), getFile());
            }

        }, CallingThread.ANY);
    }

    @Override
    public boolean cancel() {
        // cancel(false) does not interrupt a running thread; it returns false when resultFuture is
        // already done or cancelled.
        return resultFuture.cancel(false);
    }

    // Replays the latest progress state and completes once the result future finishes.
    private static Observable<ProgressState> createObservable(final BaseDownload download) {
        // toSerialized lets the progress listener's onNext and the future callback's onComplete or
        // onError arrive from different threads without overlapping.
        final Subject<ProgressState> subject = ReplaySubject.<ProgressState>createWithSize(1).toSerialized();
        download.addListener(new ProgressListener() {
            @Override
            public void onProgress(double progress) {
                // Values of 1.0 and above are dropped here, so only success of the result future
                // emits the final 1.0 state, right before the stream completes.
                if (progress < 1.0) {
                    subject.onNext(new ProgressState(download.getKey(), progress, download.getFile()));
                }
            }
        });
        FutureUtils.attachOn(download.getResultFuture(), new DefaultFutureCallback<File>() {
            @Override
            public void onSuccess(File file) {
                complete(file);
            }

            public void complete(File file) {
                // The final state always carries the literal 1.0, which the filter in
                // toResultObservable picks out.
                subject.onNext(new ProgressState(download.getKey(), 1.0, download.getFile()));
                subject.onComplete();
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed result errors the subject, and so the Single returned by observe.
                subject.onError(t);
            }
        }, CallingThread.ANY);
        // Pushes the current progress at once so a subscriber gets a value before the next update;
        // it goes to every registered listener, not just the new one.
        download.notifyProgress(download.getProgress());
        return subject;
    }

    private static Single<FilePair> toResultObservable(
            Observable<ProgressState> original,
            Consumer<ProgressPair> progressConsumer, Scheduler observeScheduler) {
        // subscribeOn(io) only moves the subscription and the replayed state; later items arrive
        // on whichever thread calls onNext, unless observeScheduler is given.
        Observable<ProgressState> o = original.subscribeOn(Schedulers.io());
        if (observeScheduler != null) {
            o = o.observeOn(observeScheduler);
        }
        // Each state is wrapped as a ProgressStateItem so the file survives the trip through
        // ProgressPair to the last map; progressConsumer sees every state, including the final
        // 1.0.
        Observable<ProgressPair> r = o.map(new io.reactivex.functions.Function() {
            @Override
            public Object apply(Object pair) throws Exception {
                return toPair((ProgressState)pair);
            }

            public ProgressPair toPair(ProgressState pair) throws Exception {
                return new ProgressStateItem(pair);
            }
        })
                .doOnNext(progressConsumer)
                .filter(new Predicate() {
                    @Override
                    public boolean test(Object pair) throws Exception {
                        return isComplete((ProgressPair)pair);
                    }

                    public boolean isComplete(ProgressPair pair) throws Exception {
                        // Exact equality works because the final state uses the literal 1.0 and
                        // listener values of 1.0 or more never reach the subject; for example,
                        // 0.9999 reaches the consumer but not past this filter.
                        return pair.getValue().doubleValue() == 1.0;
                    }
                });
        // The subject emits 1.0 just before onComplete, so firstOrError takes that item as the
        // Single's value.
        return r.map(new io.reactivex.functions.Function() {
            @Override
            public Object apply(Object pair) throws Exception {
                return toFile((ProgressPair)pair);
            }

            public FilePair toFile(ProgressPair pair) throws Exception {
                // The cast holds because every item in r came from toPair above.
                ProgressStateItem item = (ProgressStateItem)pair;
                return new CompletedDownload(item.state);
            }
        }).firstOrError();
    }

    /**
     * Immutable snapshot of one progress step; it carries the file so the final state can become a
     * FilePair.
     */
    private static final class ProgressState {
        private final DownloadKey2 key;
        private final double progress;
        private final File file;

        ProgressState(DownloadKey2 key, double progress, File file) {
            this.key = key;
            this.progress = progress;
            this.file = file;
        }
    }

    private static final class ProgressStateItem extends ProgressPair {
        private final ProgressState state;

        ProgressStateItem(ProgressState state) {
            super(state.key, state.progress);
            this.state = state;
        }
    }

    private static final class CompletedDownload extends FilePair {

        CompletedDownload(ProgressState state) {
            super(state.key, state.file);
        }

        CompletedDownload(DownloadKey2 key, File file) {
            super(key, file);
        }
    }

    /**
     * Ignores every progress pair.
     */
    private static final class NoOpConsumer implements Consumer<ProgressPair> {
        @Override
        public void accept(ProgressPair pair) throws Exception {
            ignore(pair);
        }

        public void ignore(ProgressPair pair) throws Exception {}
    }
}
