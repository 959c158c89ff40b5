/*
 * Runs the generic SKU download. A generic RequestSkuTask fetches metadata, the status response
 * and language settings are saved, series logos are downloaded with their failures ignored, and
 * then the manager downloads the metadata itself. The observable is assembled in the constructor
 * but does its work only when subscribed. cancel forwards to the request task, and getSkuIds
 * exposes the GUIDs of the SKUs that were handed on.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ProductItemInfoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

final class SkuLogoDownloader implements CancelableSku {
    private final RequestSkuTask downloadTask;
    final Observable<SkuResult<String>> observable;
    private final SkuConfig settings;
    private final ApiResponse request;
    private volatile boolean canceled;
    private Collection<String> skuIds = Collections.emptyList();
    private final SkuManager2 manager;

    SkuLogoDownloader(SkuManager2 manager, ApiResponse statusResponse, SkuConfig config, boolean checkLanguageChange) {
        this.manager = manager;
        downloadTask = createRequest(statusResponse, config, checkLanguageChange);
        observable = createObservable();
        settings = config;
        request = statusResponse;
    }

    void updateSkuIds(Collection<SkuMetadata> downloadedSkus) {
        // Guava's transform returns a live view of downloadedSkus, so later changes to that
        // collection show up in getSkuIds.
        skuIds = Collections2.transform(downloadedSkus, SkuMetadata::getSkuGuid);
    }

    /**
     * Only the first call forwards to the request task. The generic query then stops at its next
     * cancel check.
     */
    public void cancel() {
        if (!canceled) {
            canceled = true;
            downloadTask.cancel();
        }
    }

    Collection<String> getSkuIds() {
        return skuIds;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    private static RequestSkuTask createRequest(ApiResponse statusResponse, SkuConfig config, boolean checkLanguageChange) {
        return RequestSkuTask.create(statusResponse, config.language, checkLanguageChange, RegionUtils.resolveRegionCode());
    }

    private Observable<SkuResult<String>> createObservable() {
        return downloadLogos(downloadTask);
    }

    private Observable<SkuResult<String>> downloadLogos(RequestSkuTask request) {
        Log.d("SkuManager", " create download generic sku observable");
        SkuLogoDownloader self = this;
        return request
                .requestSkus(SkuManager2.scheduler)
                .map(result -> self.refreshSkuCache(result))
                .toObservable()
                .flatMap(result -> self.createDownloadObservable(request, result));
    }

    /**
     * Runs for failed and successful results alike, before the result is inspected. It saves the
     * status response and a DeviceInfo for the configured language.
     */
    private SkuResult refreshSkuCache(SkuResult result) throws Exception {
        SkuMetadataQuery.updateSkuStatusCache(request);

        SkuMetadataManager.saveSkuSettings(new DeviceInfo(Collections.singleton(settings.language)));
        return result;
    }

    /**
     * A failed query becomes one failed result, and a set ignoreGenericSkuDownload flag becomes a
     * CancellationException result. Otherwise the SKU GUIDs are recorded, the logos are downloaded
     * and the metadata download follows.
     */
    private ObservableSource createDownloadObservable(RequestSkuTask task, SkuResult result) throws Exception {
        if (!result.isPresent()) {
            Log.d("SkuManager", " query skumetadata failed, return error");
            return Observable.just(new SkuResult(result.getError()));
        }

        if (manager.ignoreGenericSkuDownload.get()) {
            Log.d("SkuManager", " query skumetadata failed, return error");
            return Observable.just(new SkuResult(new CancellationException()));
        }
        RequestSkuTask.SkuListData listData = (RequestSkuTask.SkuListData) result.get();
        updateSkuIds(listData.skus);
        Log.d("SkuManager", "begin download sku series logo");
        // The logo error is swallowed so that the metadata download in andThen still runs, and
        // doOnComplete logs after either outcome. task.settings.language equals config.language,
        // which is set through create.
        return ProductItemInfoUnit.downloadSeriesLogos(listData.skus)
                .onErrorResumeNext((Function<Throwable, CompletableSource>) e -> ignoreError(e))
                .doOnComplete(() -> logDownloadFinish())
                .andThen(manager.downloadMetadata(listData.skus, SkuConfig.forLanguage(settings, task.settings.language), true));
    }

    private static CompletableSource ignoreError(Throwable e) throws Exception {
        return Completable.complete();
    }

    private static void logDownloadFinish() throws Exception {
        Log.d("SkuManager", "download sku series logo finish");
    }
}
