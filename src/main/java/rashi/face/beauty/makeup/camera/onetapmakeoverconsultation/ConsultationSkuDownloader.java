/*
 * Decides whether brand SKUs need updating, counts them and downloads them per brand language, all
 * fed by one shared server check. That check fetches the default version, then a long key from its
 * short key, then asks SkuManager2 for SKU updates in the brand languages. The check is cached, so
 * every later caller on the same instance gets the same result. Counting flattens the per-language
 * map, and downloading polls one language at a time from a queue and hands that language's
 * metadata to SkuDownloader. A TemplateNotFoundException from the server is treated as having no
 * SKUs rather than as a failure.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.app.Activity;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.StringUtils2;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SystemNoticeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuResult;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuMetadataManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.dao.SkuUpdateDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class ConsultationSkuDownloader {
    /**
     * The shared status fetch for this instance. It is only written through compareAndSet(null,
     * …), so once set it is kept. needsSkuUpdate, countSkuDownloads and downloadSkus all reuse the
     * first fetch's outcome, errors included.
     */
    private final AtomicReference<Single<SkuResult<Map<String, Collection<SkuMetadata>>>>> skuCache = new AtomicReference<>();

    SingleSource<Boolean> needsSkuUpdate() {
        return checkSkuUpdateNeeded();
    }

    /**
     * Emits the total number of SKU metadata entries over all languages, or 0 when the server
     * reports TemplateNotFoundException. Any other error fails the Single.
     */
    Single<Integer> countSkuDownloads() {
        ConsultationModeUnit.logTestMessage("Test_Log", "start create consultation sku get download count single");
        return getSkuStatusSingle().map(h -> flattenSkuMetadata(h)).map((skuMetadataCollection) -> skuMetadataCollection.size());
    }

    /**
     * Concatenates the metadata of every language without removing duplicates, so {en:[a,b],
     * fr:[a]} gives three entries. Only TemplateNotFoundException maps to an empty list; any other
     * stored error is rethrown through Exceptions.propagate.
     */
    private static Collection<SkuMetadata> flattenSkuMetadata(SkuResult<Map<String, Collection<SkuMetadata>>> h) throws Exception {
        ConsultationModeUnit.logTestMessage("Test_Log", "finish get sku metadata");
        if (h.isPresent()) {
            ConsultationModeUnit.logTestMessage("Test_Log", "finish get sku metadata, success");
            Collection<SkuMetadata> skuMetadataCollection = new ArrayList<>();
            for (Collection<SkuMetadata> data : h.get().values()) {
                skuMetadataCollection.addAll(data);
            }
            return skuMetadataCollection;
        } else if (!(h.getError() instanceof YMKNetworkAPI.TemplateNotFoundException)) {
            ConsultationModeUnit.logTestMessage("Test_Log", "finish get sku metadata, failed");
            throw Exceptions.propagate(h.getError());
        } else {
            ConsultationModeUnit.logTestMessage("Test_Log", "No sku in server, return empty list");
            return Collections.emptyList();
        }
    }

    Completable downloadSkus(final Activity context, final ConsultationModeUnit.DownloadFailureListener downloadFailureListener) {
        Collection<String> languages = ConsultationModeUnit.getBrandSetting().getBrandLanguages();
        // The languages are copied into a concurrent queue, and each round of the repeat below
        // drains one language from it.
        final Queue<String> languageQueue = new ConcurrentLinkedQueue<>(languages);
        ConsultationModeUnit.logTestMessage("Test_Log", "start download sku");
        if (CollectionUtils.isEmpty(languages)) {
            return Completable.complete();
        }
        // Each round re-emits the same queue, downloads the next polled language and repeats until
        // the queue is empty, so languages download one after another on the io scheduler. An
        // error in any language ends the chain and leaves the rest of the queue unprocessed; the
        // error is logged and then passed on.
        return Single.fromCallable(() -> wrapQueue(languageQueue)).flatMap(queue -> downloadQueuedSkus(context, downloadFailureListener, queue)).repeatUntil((BooleanSupplier) languageQueue::isEmpty).toObservable().ignoreElements().subscribeOn(Schedulers.io()).doOnError((Consumer<Throwable>) e -> logSkuDownloadError(e))
                .doFinally(() -> logSkuDownloadEnd());
    }

    private SingleSource downloadQueuedSkus(Activity context, ConsultationModeUnit.DownloadFailureListener downloadFailureListener, Queue<String> queue) throws Exception {
        return downloadNextLanguage(context, downloadFailureListener, queue).toSingleDefault(queue);
    }

    private static void logSkuDownloadError(Throwable e) throws Exception {
        ConsultationModeUnit.logTestError("Test_Log", "download sku failed", e);
    }

    private static void logSkuDownloadEnd() throws Exception {
        ConsultationModeUnit.logTestMessage("Test_Log", "download sku end");
    }

    private Completable downloadNextLanguage(Activity context, ConsultationModeUnit.DownloadFailureListener downloadFailureListener, Queue<String> queue) {
        // poll returns null once the queue is drained. A null or empty entry completes without a
        // download, which lets the repeat reach its empty-queue stop.
        String language = queue.poll();
        if (StringUtils2.isEmpty(language)) {
            return Completable.complete();
        }
        // Reuses the cached status, so the server check runs at most once however many languages
        // are downloaded.
        return getSkuStatusSingle().flatMapCompletable(h -> downloadSkuInLanguage(language, context, downloadFailureListener, h));
    }

    private static CompletableSource downloadSkuInLanguage(String language, Activity context, ConsultationModeUnit.DownloadFailureListener downloadFailureListener, SkuResult<Map<String, Collection<SkuMetadata>>> h) throws Exception {
        // No template on the server means there is nothing to download for any language.
        if (!h.isPresent() && h.getError() instanceof YMKNetworkAPI.TemplateNotFoundException) {
            return Completable.complete();
        }
        Collection<SkuMetadata> skuMetadataCollection = h.get().get(language);
        // A language missing from the map, or one with no entries, is skipped.
        if (CollectionUtils.isEmpty(skuMetadataCollection)) {
            return Completable.complete();
        }
        SkuDownloader.SingleSkuDownloader singleSkuDownloader = new SkuDownloader.SingleSkuDownloader(context, language, skuMetadataCollection);
        ConsultationModeUnit.logTestMessage("Test_Log", "start download sku in language " + language);
        // Completable.fromFuture blocks the subscribing thread until the downloader's future
        // finishes. Here that thread is an io thread, because downloadSkus subscribes on
        // Schedulers.io.
        return Completable.fromFuture(singleSkuDownloader.downloadSkus(false, downloadFailureListener));
    }

    static Completable syncSkuData() {
        // Syncs all brand languages with the locale stored by RegionUtils. Unlike the downloads,
        // it does not use the cached status.
        return SkuManager2.getInstance().syncSkus(ConsultationModeUnit.getBrandSetting().getBrandLanguages(), RegionUtils.getStoredLocale());
    }

    private Single<SkuResult<Map<String, Collection<SkuMetadata>>>> getSkuStatusSingle() {
        // createSkuStatusSingle runs on every call, logging and building a new chain, but only the
        // first chain is stored. Later chains are dropped without being subscribed.
        this.skuCache.compareAndSet(null, createSkuStatusSingle());
        return this.skuCache.get();
    }

    private static Single<SkuResult<Map<String, Collection<SkuMetadata>>>> createSkuStatusSingle() {
        ConsultationModeUnit.logTestMessage("Test_Log", "get status for checking sku status");
        // cache() makes the chain run once on first subscription and replays its result to every
        // later subscriber.
        return new MakeupApi.FetchDefaultVersion().toObservable().flatMap((Function) ((Function<ApiResponse, SingleSource>) defaultVersions -> fetchSkuUpdates(defaultVersions))).cache();
    }

    private static SingleSource fetchSkuUpdates(final ApiResponse defaultVersions) throws Exception {
        ConsultationModeUnit.logTestMessage("Test_Log", "finish get status from server, call  initConsultationSku to check sku update data");
        // The long-key request uses the short key from the default-version response and must
        // finish before the update check starts.
        return new MakeupApi.FetchLongKey(defaultVersions.getShortKey()).toObservable().flatMap(longKeyResponse -> loadSkuUpdates(defaultVersions, longKeyResponse));
    }

    private static SingleSource loadSkuUpdates(ApiResponse defaultVersions, SystemNoticeResponse longKeyResponse) throws Exception {
        return SkuManager2.getInstance().checkSkuUpdates(defaultVersions, ConsultationModeUnit.getBrandSetting().getBrandLanguages());
    }

    private SingleSource<Boolean> checkSkuUpdateNeeded() {
        return getSkuStatusSingle().map(new Function() {
            public Boolean isSkuUpdateNeeded(SkuResult<Map<String, Collection<SkuMetadata>>> h) throws Exception {
                // True when the SKU update table in the readable database still has rows, or when
                // some brand language has no valid SKU of SkuManager2's types. For example, with
                // languages en and fr where only fr has none, the result is true. It runs only
                // after the shared status fetch has emitted.
                return !SkuUpdateDao.isEmpty(YmkDatabase.getReadableDb()) || hasAnySkuChanged();
            }

            @Override
            public Object apply(Object o) throws Exception {
                return isSkuUpdateNeeded((SkuResult) o);
            }

            boolean hasAnySkuChanged() {
                for (String language : ConsultationModeUnit.getBrandSetting().getBrandLanguages()) {
                    if (CollectionUtils.isEmpty(SkuMetadataManager.getValidSkus(SkuManager2.getSkuTypes(), language))) {
                        return true;
                    }
                }

                return false;
            }
        });
    }

    private static Queue wrapQueue(Queue queue) throws Exception {
        // Returns its argument unchanged, so every repeat round of downloadSkus works on the same
        // queue object.
        return queue;
    }
}
