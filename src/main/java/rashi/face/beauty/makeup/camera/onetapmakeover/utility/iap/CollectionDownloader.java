package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.Download;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadKeys;
import com.pf.common.network.Pair2;
import com.pf.common.network.ProgressListener;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxConsumers;
import com.pf.common.base.Preconditions2;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.b.f;
import io.reactivex.b.g;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.t;
import io.reactivex.u;
import io.reactivex.y;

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

/**
 * Starts and tracks collection downloads. Each is kept in tasks under its collection GUID while
 * its download chain runs.
 */
public final class CollectionDownloader {
    private static final ProgressCallback progressListener = CollectionDownloader::onProgress;
    /**
     * A concurrent map, because tasks are added by callers and removed from inside the download
     * chain.
     */
    private static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    /**
     * A null or empty guid is rejected before any request is built. Only this one template is
     * downloaded, and the collection is refreshed for that guid.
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
     * Returns null when no download for this GUID is running, including one that has already
     * finished and been removed.
     */
    public static Download getTask(String collectionGUID) {
        return tasks.get(collectionGUID);
    }

    /**
     * Every sub item of the payload is downloaded. Progress is averaged across items under
     * payload.collectionGUID.
     */
    public static Download startDownloadForGuid(IAPWebStoreHelper.Payload payload) {
        DownloadMakeupHelper2 request = buildRequest(payload);
        return DownloadTask.createTask(payload, payload.collectionGUID, request, false);
    }

    /**
     * No progress consumer or scheduler is passed. Already-present content skips the download and
     * yields true.
     */
    public static u<Boolean> checkDownloaded(IAPWebStoreHelper.Payload payload, String type) {
        return prepareDownload(payload, type, null, null);
    }

    public static u<Boolean> isPanelReady(String panelGuid) {
        return u.c((Callable<Boolean>) () -> PanelDataCenter.isLookAvailable(panelGuid));
    }

    public static u<Boolean> observeCollectionReady(String panelGuid) {
        return PanelDataCenter.checkLookCollection(panelGuid);
    }

    /**
     * Only "MakeupCollection" is actually checked. Any other type reports false, which makes
     * prepareDownload download again.
     */
    public static u<Boolean> isDownloadedForType(String collectionGuid, String type) {
        if ("MakeupCollection".equals(type)) {
            return observeCollectionReady(collectionGuid);
        } else {
            return u.b(false);
        }
    }

    private static u<Boolean> prepareDownload(IAPWebStoreHelper.Payload payload, String type,
                                              f<Pair2.ProgressPair> progressConsumer, t scheduler) {
        return isDownloadedForType(payload.collectionGUID, type)
                .a(downloaded -> resolveDownload(payload, progressConsumer, scheduler, downloaded))
                .b(io.reactivex.f.a_2.b());
    }

    private static y<Boolean> resolveDownload(IAPWebStoreHelper.Payload payload, f<Pair2.ProgressPair> progressConsumer,
                                              t scheduler, Boolean downloaded) throws Exception {
        if (downloaded) {
            return u.b(true);
        } else {
            return runDownload(payload, progressConsumer, scheduler);
        }
    }

    private static y<Boolean> runDownload(IAPWebStoreHelper.Payload payload, f<Pair2.ProgressPair> progressConsumer,
                                          t scheduler) {
        return buildRequest(payload)
                .downloadTemplates(progressConsumer, scheduler)
                .b(io.reactivex.f.a_2.b())
                .a((g<DownloadMakeupHelper2.DownloadResult, y<? extends Boolean>>) result -> finishDownload(payload, result));
    }

    private static y finishDownload(IAPWebStoreHelper.Payload payload, DownloadMakeupHelper2.DownloadResult result)
            throws Exception {
        return PanelDataCenter.updateCollection(payload)
                .a(result.isComplete());
    }

    /**
     * apiType is matched case-insensitively, and other api types are dropped. Makeup items that
     * are not LOOKS go to palettes. An empty subItems builds a request with no guids.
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
     * Built on ReplaySubjects, so an observer that subscribes late still receives what was already
     * emitted.
     */
    private static final class DownloadTask implements Download {
        private final DownloadMakeupHelper2 request;
        private final io.reactivex.subjects.b_2<Pair2.FilePair> completionSubject;
        private final io.reactivex.subjects.b_2<Pair2.ProgressPair> progressSubject;
        /**
         * volatile, because progress callbacks write it and getProgress may read it from another
         * thread.
         */
        private volatile double progress;

        private DownloadTask(DownloadMakeupHelper2 request,
                             io.reactivex.subjects.b_2<Pair2.FilePair> completionSubject,
                             io.reactivex.subjects.b_2<Pair2.ProgressPair> progressSubject) {
            this.request = request;
            this.completionSubject = completionSubject;
            this.progressSubject = progressSubject;
        }

        @Override
        public boolean cancel() {
            return request.checkAllDone();
        }

        @Override
        public u<Pair2.FilePair> observe() {
            return completionSubject.j();
        }

        @Override
        public u<Pair2.FilePair> observe(f<Pair2.ProgressPair> progressConsumer) {
            final io.reactivex.disposables.b_2 disposable = subscribeProgress(progressConsumer, null);
            // The progress subscription is disposed through the callback on the returned stream.
            // The check stops it being disposed twice.
            return completionSubject.j().b(() -> disposeOnCancel(disposable));
        }

        private static void disposeOnCancel(io.reactivex.disposables.b_2 disposable) throws Exception {
            if (!disposable.c()) {
                disposable.b();
            }
        }

        @Override
        public u<Pair2.FilePair> observe(f<Pair2.ProgressPair> progressConsumer, t scheduler) {
            final io.reactivex.disposables.b_2 disposable = subscribeProgress(progressConsumer, scheduler);
            return completionSubject.j().b(() -> disposeIfNotDisposed(disposable));
        }

        private static void disposeIfNotDisposed(io.reactivex.disposables.b_2 disposable) throws Exception {
            if (!disposable.c()) {
                disposable.b();
            }
        }

        private io.reactivex.disposables.b_2 subscribeProgress(f<Pair2.ProgressPair> progressConsumer, t scheduler) {
            // Starts from a placeholder handle, so a non-null value is returned even when
            // progressConsumer is null.
            io.reactivex.disposables.b_2 disposable = io.reactivex.disposables.c.b();
            if (progressConsumer != null) {
                // Without a scheduler, progress arrives on whatever thread emits it.
                disposable = (scheduler != null ? progressSubject.a(scheduler) : progressSubject)
                        .a((f<Pair2.ProgressPair>) progressConsumer::accept, LogErrorConsumer.INSTANCE);
            }
            return disposable;
        }

        @Override
        public ListenableFuture<Pair2.FilePair> download(ProgressListener progressListener) {
            // Only the observe variants are supported; this always throws.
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
         * The task is registered before the download starts and replaces any earlier task under
         * the same GUID. refresh chooses raw per-item progress; otherwise progress is averaged
         * over all sub items.
         */
        private static Download createTask(IAPWebStoreHelper.Payload payload, String collectionGuid,
                                           DownloadMakeupHelper2 request, boolean refresh) {
            io.reactivex.subjects.b_2 completion = ReplaySubject.e(1).n();
            io.reactivex.subjects.b_2 progress = ReplaySubject.l().n();
            DownloadTask task = new DownloadTask(request, completion, progress);
            tasks.put(collectionGuid, task);
            f<Pair2.ProgressPair> progressCallback;
            if (refresh) {
                progressCallback = progress1 -> updateProgress(task, progress, progress1);
            } else {
                progressCallback = new ProgressAggregator(payload, progress, task);
            }
            // An incomplete result becomes DownloadFailedException. Otherwise the collection is
            // updated, the task removed, and the first item's report emitted. Errors are passed to
            // the completion subject.
            request.downloadTemplates(progressCallback, null)
                    .c((f<DownloadMakeupHelper2.DownloadResult>) DownloadTask::checkSuccess)
                    .a((g) (g<DownloadMakeupHelper2.DownloadResult, y>) result ->
                            fetchCollection(refresh, payload, collectionGuid, result))
                    .b(() -> removeTask(collectionGuid))
                    .c((f<DownloadMakeupHelper2.DownloadResult>) result -> emitResult(completion, result))
                    .d((f<Throwable>) completion::a)
                    .a(RxConsumers.ignore());
            return task;
        }

        private static void updateProgress(CollectionDownloader.DownloadTask task,
                                           io.reactivex.subjects.b_2<Pair2.ProgressPair> subject,
                                           Pair2.ProgressPair percent) throws Exception {
            // Progress is stored before it is emitted, so getProgress is never behind what
            // observers have seen.
            task.progress = percent.getDoubleValue();
            subject.c_(percent);
        }

        private static void checkSuccess(DownloadMakeupHelper2.DownloadResult result) throws Exception {
            if (!result.isComplete()) {
                throw new YMKNetworkAPI.DownloadFailedException();
            }
        }

        private static y fetchCollection(boolean refresh, IAPWebStoreHelper.Payload payload, String collectionGuid,
                                         DownloadMakeupHelper2.DownloadResult result) throws Exception {
            if (refresh) {
                return PanelDataCenter.updateCollectionForGuid(payload, collectionGuid).a(result);
            }
            return PanelDataCenter.updateCollection(payload).a(result);
        }

        private static void removeTask(String collectionGuid) throws Exception {
            DownloadTask removed = tasks.remove(collectionGuid);
        }

        private static void emitResult(io.reactivex.subjects.b_2<Pair2.FilePair> subject,
                                       DownloadMakeupHelper2.DownloadResult result) throws Exception {
            // Only the first item's complete report reaches observers.
            Pair2.FilePair filePair = ((DownloadMakeupHelper2.DownloadItemInfo) result.getDownloadItemInfos().get(0))
                    .getCompleteReport();
            subject.c_(filePair);
            subject.a();
        }
    }

    /**
     * Reports the mean progress of the payload's sub items under one collection key.
     */
    private static final class ProgressAggregator implements f {
        /**
         * Guards itemProgress, a plain HashMap that progress callbacks update.
         */
        private final Object lock = new Object();
        private final io.reactivex.subjects.b_2<Pair2.ProgressPair> resultSubject;
        private final DownloadKeys.DownloadKey2 downloadKey;
        private final DownloadTask owner;
        private final Map<String, Double> itemProgress = new HashMap<>();

        private ProgressAggregator(IAPWebStoreHelper.Payload payload,
                                   io.reactivex.subjects.b_2<Pair2.ProgressPair> subject, DownloadTask owner) {
            this.resultSubject = Preconditions2.checkNotNull(subject);
            this.downloadKey = DownloadKey.StringKey.of(payload.collectionGUID);
            this.owner = owner;
            for (final IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
                String apiType = info.apiType;
                if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                    // Every item starts at 0. Duplicate GUIDs share one entry, so they count once
                    // in the mean.
                    itemProgress.put(info.skuGUID, 0D);
                } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                    itemProgress.put(info.guid, 0D);
                }
            }
        }

        public void onItemDownloaded(Pair2.ProgressPair progress) {
            // A key that is not a StringKey fails here with ClassCastException.
            DownloadKey.StringKey key = DownloadKey.StringKey.class.cast(progress.getKey());
            synchronized (lock) {
                // Progress for keys that are not in the payload is ignored and changes nothing.
                if (itemProgress.containsKey(key.getValue())) {
                    itemProgress.put(key.getValue(), progress.getDoubleValue());
                    owner.progress = getTotalProgress();
                    emitProgress(getTotalProgress());
                }
            }
        }

        private void emitProgress(double percent) {
            resultSubject.c_(new Pair2.ProgressPair(downloadKey, percent));
        }

        private double getTotalProgress() {
            double totalPercent = 0;
            for (Double percent: itemProgress.values()) {
                totalPercent += percent;
            }
            // The mean is capped at 1. For example, items at 1.0, 0.5 and 0 sum to 1.5, and 1.5 /
            // 3 = 0.5. With no items, 0 >= 0 gives 1 rather than dividing by zero.
            double factor = totalPercent >= itemProgress.size() ? 1 : totalPercent / itemProgress.size();
            return factor;
        }

        @Override
        public void accept(Object progress) throws Exception {
            onItemDownloaded(Pair2.ProgressPair.class.cast(progress));
        }
    }

    public interface ProgressCallback {
        void onProgress(String collectionGuid, double percent);
    }
}
