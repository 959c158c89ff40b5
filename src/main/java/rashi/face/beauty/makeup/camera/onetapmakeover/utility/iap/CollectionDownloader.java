/*
 * Starts and tracks downloads of purchasable makeup collections, then registers the downloaded
 * content with PanelDataCenter. The public start methods build a DownloadMakeupHelper2 request and
 * pass it to DownloadTask.createTask. createTask puts the task in the shared tasks map, keyed by
 * collection GUID, until its download pipeline ends. Callers find a running task with getTask and
 * observe completion and progress through replaying subjects, so late subscribers still see the
 * result. checkDownloaded takes a separate Single path: it first asks PanelDataCenter whether the
 * collection is ready and downloads only when it is not.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.Download;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.MultipartDownloadTask;
import com.pf.common.network.Pair2;
import com.pf.common.network.ProgressListener;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxConsumers;
import com.pf.common.base.Preconditions2;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.Subject;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

public final class CollectionDownloader {
    private static final ProgressCallback progressListener = CollectionDownloader::onProgress;
    /**
     * Running tasks keyed by collection GUID. Callers add entries and the download pipeline's
     * doFinally removes them, so the two can run on different threads; a concurrent map serves
     * both.
     */
    private static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    /**
     * Requests only the template named by guid, as a one-item list, and takes the refresh path. On
     * that path raw progress events are forwarded and the collection is updated with
     * updateCollectionForGuid. A null or empty guid throws before any task is created.
     */
    public static Download startDownload(IAPWebStoreHelper.Payload payload, String guid) {
        if (TextUtils.isEmpty(guid)) {
            throw new InvalidParameterException("guid is null or empty");
        }
        DownloadMakeupHelper2 request = new DownloadMakeupHelper2.Builder()
                .addTemplateGuids(Lists.newArrayList(guid))
                .build();
        return DownloadTask.createTask(payload, guid, request);
    }

    /**
     * Returns null once a task has ended, because removeTask drops the entry on success and on
     * failure alike, so null does not tell the two apart.
     */
    public static Download getTask(String collectionGUID) {
        return tasks.get(collectionGUID);
    }

    /**
     * Builds the request from every sub-item of the payload and uses the non-refresh path.
     * ProgressAggregator averages per-item progress, and completion updates the whole payload with
     * updateCollection.
     */
    public static Download startDownloadForGuid(IAPWebStoreHelper.Payload payload) {
        DownloadMakeupHelper2 request = buildRequest(payload);
        return DownloadTask.createTask(payload, payload.collectionGUID, request, false);
    }

    public static Single<Boolean> checkDownloaded(IAPWebStoreHelper.Payload payload, String type) {
        // No progress consumer or scheduler is passed. The result is true when the collection is
        // already ready; otherwise it is the download's complete flag.
        return prepareDownload(payload, type, null, null);
    }

    public static Single<Boolean> isPanelReady(String panelGuid) {
        // The cast picks the Callable overload of fromCallable; the availability check runs at
        // subscription, not when this method is called.
        return Single.fromCallable((Callable<Boolean>) () -> PanelDataCenter.isLookAvailable(panelGuid));
    }

    public static Single<Boolean> observeCollectionReady(String panelGuid) {
        return PanelDataCenter.checkLookCollection(panelGuid);
    }

    public static Single<Boolean> isDownloadedForType(String collectionGuid, String type) {
        // Only the "MakeupCollection" type is checked against PanelDataCenter. Any other type,
        // null included, reports not downloaded, which makes prepareDownload start a fresh
        // download.
        if ("MakeupCollection".equals(type)) {
            return observeCollectionReady(collectionGuid);
        } else {
            return Single.just(false);
        }
    }

    private static Single<Boolean> prepareDownload(IAPWebStoreHelper.Payload payload, String type,
                                              Consumer<Pair2.ProgressPair> progressConsumer, Scheduler scheduler) {
        // subscribeOn(io) moves both the readiness check and any download it triggers off the
        // subscribing thread.
        return isDownloadedForType(payload.collectionGUID, type)
                .flatMap(downloaded -> resolveDownload(payload, progressConsumer, scheduler, downloaded))
                .subscribeOn(Schedulers.io());
    }

    private static SingleSource<Boolean> resolveDownload(IAPWebStoreHelper.Payload payload, Consumer<Pair2.ProgressPair> progressConsumer,
                                              Scheduler scheduler, Boolean downloaded) throws Exception {
        if (downloaded) {
            return Single.just(true);
        } else {
            return runDownload(payload, progressConsumer, scheduler);
        }
    }

    private static SingleSource<Boolean> runDownload(IAPWebStoreHelper.Payload payload, Consumer<Pair2.ProgressPair> progressConsumer,
                                          Scheduler scheduler) {
        // The download uses the caller's progress consumer and scheduler, and its result then goes
        // through finishDownload before the Boolean is emitted.
        return buildRequest(payload)
                .download(progressConsumer, scheduler)
                .subscribeOn(Schedulers.io())
                .flatMap((Function<DownloadMakeupHelper2.DownloadResult, SingleSource<? extends Boolean>>) result -> finishDownload(payload, result));
    }

    private static SingleSource<Boolean> finishDownload(IAPWebStoreHelper.Payload payload, DownloadMakeupHelper2.DownloadResult result)
            throws Exception {
        // Once the collection update completes, the download's complete flag is emitted. A
        // finished but incomplete download therefore yields false rather than an error, while an
        // error from updateCollection still propagates.
        return PanelDataCenter.updateCollection(payload)
                .toSingleDefault(result.getComplete());
    }

    /**
     * Sorts sub-items by apiType, ignoring case. SKU items add skuGUID; makeup items add guid to
     * looks when their type parses as MakeupMode.LOOKS and to palettes otherwise; other apiTypes
     * are dropped. Example: [SKU s1, MAKEUP_ITEM looks g1, MAKEUP_ITEM other g2] gives looks [g1],
     * palettes [g2], skus [s1].
     */
    private static DownloadMakeupHelper2 buildRequest(IAPWebStoreHelper.Payload payload) {
        final DownloadMakeupHelper2.Builder builder = new DownloadMakeupHelper2.Builder();
        List<String> looks = new ArrayList<>(), palettes = new ArrayList<>(), skus = new ArrayList<>();
        for (final IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
            String apiType = info.apiType;
            if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                skus.add(info.skuGUID);
            } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                String subType = info.type;
                String guid = info.guid;
                if (MakeupMode.fromString(subType) == MakeupMode.LOOKS) {
                    looks.add(guid);
                } else {
                    palettes.add(guid);
                }
            }
        }
        return builder.addTemplateGuids(looks).addPaletteGuids(palettes).addSkuGuids(skus).build();
    }

    private static void onProgress(String collectionGuid, double progress) {
        // a dummy callback
    }

    /**
     * A Download handle backed by two subjects. The completion subject replays at most its single
     * result, and the progress subject replays every event, so a late observer first receives the
     * history.
     */
    private static final class DownloadTask implements Download {
        private final DownloadMakeupHelper2 request;
        private final Subject<Pair2.FilePair> completionSubject;
        private final Subject<Pair2.ProgressPair> progressSubject;
        private volatile double progress;

        private DownloadTask(DownloadMakeupHelper2 request,
                             Subject<Pair2.FilePair> completionSubject,
                             Subject<Pair2.ProgressPair> progressSubject) {
            this.request = request;
            this.completionSubject = completionSubject;
            this.progressSubject = progressSubject;
        }

        @Override
        public boolean cancel() {
            return request.checkAllDone();
        }

        @Override
        public Single<Pair2.FilePair> observe() {
            // Emits the single FilePair published by emitResult, or the error the pipeline sent to
            // the completion subject.
            return completionSubject.firstOrError();
        }

        @Override
        public Single<Pair2.FilePair> observe(Consumer<Pair2.ProgressPair> progressConsumer) {
            // Progress is subscribed before completion is observed. doFinally disposes that
            // subscription when the returned Single ends or is disposed, so the consumer stops
            // receiving events.
            final Disposable disposable = subscribeProgress(progressConsumer, null);
            return completionSubject.firstOrError().doFinally(() -> disposeOnCancel(disposable));
        }

        private static void disposeOnCancel(Disposable disposable) throws Exception {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }

        @Override
        public Single<Pair2.FilePair> observe(Consumer<Pair2.ProgressPair> progressConsumer, Scheduler scheduler) {
            final Disposable disposable = subscribeProgress(progressConsumer, scheduler);
            return completionSubject.firstOrError().doFinally(() -> disposeIfNotDisposed(disposable));
        }

        private static void disposeIfNotDisposed(Disposable disposable) throws Exception {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }

        private Disposable subscribeProgress(Consumer<Pair2.ProgressPair> progressConsumer, Scheduler scheduler) {
            // Starts as an already disposed Disposable, so the doFinally disposal in the observe
            // methods is harmless when no consumer is given.
            Disposable disposable = Disposables.disposed();
            if (progressConsumer != null) {
                // With a scheduler, events are delivered through observeOn; without one, they
                // arrive on whichever thread calls onNext. Errors go to LogErrorConsumer.
                disposable = (scheduler != null ? progressSubject.observeOn(scheduler) : progressSubject)
                        .subscribe((Consumer<Pair2.ProgressPair>) progressConsumer::accept, LogErrorConsumer.INSTANCE);
            }
            return disposable;
        }

        @Override
        public ListenableFuture<Pair2.FilePair> download(ProgressListener progressListener) {
            // Only the Single-based observe methods provide results here.
            throw new NotImplementedException("Didn't support toFuture in makeup collection download, use toSingle instead.");
        }

        @Override
        public double getProgress() {
            return progress;
        }

        private static Download createTask(IAPWebStoreHelper.Payload payload, String collectionGuid,
                                           DownloadMakeupHelper2 request) {
            return createTask(payload, collectionGuid, request, true);
        }

        /**
         * The task is registered before the download starts, so getTask can see it at once.
         * refresh chooses between two modes: true forwards raw progress and updates by collection
         * GUID, while false aggregates progress and updates the whole payload.
         */
        private static Download createTask(IAPWebStoreHelper.Payload payload, String collectionGuid,
                                           DownloadMakeupHelper2 request, boolean refresh) {
            // Both subjects are serialized because onNext may come from different threads.
            Subject<Pair2.FilePair> completion = ReplaySubject.<Pair2.FilePair>createWithSize(1).toSerialized();
            Subject<Pair2.ProgressPair> progress = ReplaySubject.<Pair2.ProgressPair>create().toSerialized();
            DownloadTask task = new DownloadTask(request, completion, progress);
            tasks.put(collectionGuid, task);
            Consumer<Pair2.ProgressPair> progressCallback;
            if (refresh) {
                progressCallback = progress1 -> updateProgress(task, progress, progress1);
            } else {
                progressCallback = new ProgressAggregator(payload, progress, task);
            }
            // The pipeline runs the download with no scheduler and turns an incomplete result into
            // an error. It then updates the panels and publishes the result. doFinally runs its
            // action after the downstream signal, so the task leaves the map only after emitResult
            // or completion.onError has run.
            request.download(progressCallback, null)
                    .doOnSuccess((Consumer<DownloadMakeupHelper2.DownloadResult>) DownloadTask::checkSuccess)
                    .flatMap((Function<DownloadMakeupHelper2.DownloadResult, SingleSource<DownloadMakeupHelper2.DownloadResult>>) result ->
                            fetchCollection(refresh, payload, collectionGuid, result))
                    .doFinally(() -> removeTask(collectionGuid))
                    .doOnSuccess((Consumer<DownloadMakeupHelper2.DownloadResult>) result -> emitResult(completion, result))
                    .doOnError((Consumer<Throwable>) completion::onError)
                    .subscribe(RxConsumers.ignore());
            return task;
        }

        private static void updateProgress(CollectionDownloader.DownloadTask task,
                                           Subject<Pair2.ProgressPair> subject,
                                           Pair2.ProgressPair percent) throws Exception {
            // Keeps the latest raw value so getProgress reports it.
            task.progress = percent.getDoubleValue();
            subject.onNext(percent);
        }

        private static void checkSuccess(DownloadMakeupHelper2.DownloadResult result) throws Exception {
            // An incomplete result becomes a DownloadFailedException and reaches the completion
            // subject as an error, not as a FilePair.
            if (!result.getComplete()) {
                throw new YMKNetworkAPI.DownloadFailedException();
            }
        }

        private static SingleSource<DownloadMakeupHelper2.DownloadResult> fetchCollection(boolean refresh, IAPWebStoreHelper.Payload payload, String collectionGuid,
                                         DownloadMakeupHelper2.DownloadResult result) throws Exception {
            if (refresh) {
                // Both branches pass the download result on unchanged once the update Completable
                // finishes.
                return PanelDataCenter.updateCollectionForGuid(payload, collectionGuid).toSingleDefault(result);
            }
            return PanelDataCenter.updateCollection(payload).toSingleDefault(result);
        }

        private static void removeTask(String collectionGuid) throws Exception {
            // Runs for success and failure alike, so a finished collection can be started again
            // under the same GUID.
            DownloadTask removed = tasks.remove(collectionGuid);
        }

        private static void emitResult(Subject<Pair2.FilePair> subject,
                                       DownloadMakeupHelper2.DownloadResult result) throws Exception {
            // Only the first item's report is published. An empty list throws inside doOnSuccess,
            // and that exception reaches doOnError, which fails the completion subject.
            Pair2.FilePair filePair = ((DownloadMakeupHelper2.DownloadItemInfo) result.getDownloadItemInfos().get(0))
                    .getCompleteReport();
            subject.onNext(filePair);
            subject.onComplete();
        }
    }

    /**
     * Combines per-item progress into one fraction for the whole collection. Entries are keyed by
     * skuGUID for SKU items and by guid for makeup items, and each starts at 0.
     */
    private static final class ProgressAggregator implements Consumer<Pair2.ProgressPair> {
        private final Object lock = new Object();
        private final Subject<Pair2.ProgressPair> resultSubject;
        private final MultipartDownloadTask.DownloadKey2 downloadKey;
        private final DownloadTask owner;
        private final Map<String, Double> itemProgress = new HashMap<>();

        private ProgressAggregator(IAPWebStoreHelper.Payload payload,
                                   Subject<Pair2.ProgressPair> subject, DownloadTask owner) {
            this.resultSubject = Preconditions2.checkNotNull(subject);
            // Emitted events carry the collection GUID as their key, not the key of the item that
            // reported.
            this.downloadKey = DownloadKey.StringKey.of(payload.collectionGUID);
            this.owner = owner;
            for (final IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
                String apiType = info.apiType;
                if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                    itemProgress.put(info.skuGUID, 0D);
                } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                    itemProgress.put(info.guid, 0D);
                }
            }
        }

        public void onItemDownloaded(Pair2.ProgressPair progress) {
            // The cast throws ClassCastException if the event key is not a StringKey.
            DownloadKey.StringKey key = DownloadKey.StringKey.class.cast(progress.getKey());
            synchronized (lock) {
                // Events for keys not in the payload are ignored. A GUID listed twice shares one
                // entry, so it counts once in the average.
                if (itemProgress.containsKey(key.getValue())) {
                    itemProgress.put(key.getValue(), progress.getDoubleValue());
                    // Runs under the lock, so owner.progress and the emitted value come from the
                    // same snapshot of the map.
                    owner.progress = getTotalProgress();
                    emitProgress(getTotalProgress());
                }
            }
        }

        private void emitProgress(double percent) {
            resultSubject.onNext(new Pair2.ProgressPair(downloadKey, percent));
        }

        private double getTotalProgress() {
            double totalPercent = 0;
            for (Double percent: itemProgress.values()) {
                totalPercent += percent;
            }
            // Averages the item values and caps the result at 1. Example: items at 1.0, 0.5 and 0
            // total 1.5, giving 1.5 / 3 = 0.5. An empty map totals 0, which is >= 0, so it returns
            // 1 without dividing by zero.
            double factor = totalPercent >= itemProgress.size() ? 1 : totalPercent / itemProgress.size();
            return factor;
        }

        @Override
        public void accept(Pair2.ProgressPair progress) throws Exception {
            onItemDownloaded(progress);
        }
    }

    public interface ProgressCallback {
        void onProgress(String collectionGuid, double percent);
    }
}
