/*
 * Drives the background SKU and catalog requests that follow a status fetch. queryStatus fetches
 * the default-version status and updates badge state. Once the splash has initialized, it starts a
 * low-priority generic SKU download, first loading SKU sets when consultation is off, and then
 * refreshes vendors, banners, customer logos and display items. A shared AtomicReference ensures
 * only one generic download is subscribed at a time, and it is cleared in doFinally. loadPreviews
 * either serves preview SKU ids from the periodic cache or has PreviewLoader page through all SKU
 * ids 100 at a time and store the full list back in the cache.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.app.Activity;
import android.text.TextUtils;

import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.renvivel.model.Model;
import com.pf.common.json.JsonUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.internal.functions.Functions;

import org.json.JSONArray;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.state.NewBadgeState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ProductItemInfoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.MakeupImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ProductCatalog;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi.FetchBannerAd;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi.FetchDefaultVersion;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi.FetchLongKey;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi.FetchTimestamped;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SplashActivity;

public final class SkuRequester {
    /**
     * Holds the running generic download and is null otherwise; downloadGenericSku fills it with
     * compareAndSet and onGenericSkuFinished resets it.
     */
    private static final AtomicReference<Observable<SkuResult<String>>> genericSkuDownload = new AtomicReference<>();

    static void refreshBanners() {
        requestBanners();
    }

    public static void queryStatus(Activity activity) {
        new FetchDefaultVersion().toObservable().subscribe(getStatusResult -> {
            // While in a video meeting the whole status result is ignored, so no badge, download
            // or catalog work happens.
            if (VideoConsultationUtility.isInMeeting()) {
                return;
            }

            NetworkManager2.getInstance().getNewBadgeState().update(getStatusResult);

            if (SplashActivity.isInitialized()) {

                // With consultation enabled, the SKU set load is skipped and downloadGenericSku is
                // called directly; that method checks the same flag and in this case only logs its
                // skip reasons.
                if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled()) {
                    downloadGenericSku(getStatusResult);
                } else {
                    // The download is started only when loadSkuSetsForSelectedIds completes; if it
                    // errors, the error is logged and the download is not started.
                    SkuSetUnit.loadSkuSetsForSelectedIds().doOnComplete(() -> {
                        downloadGenericSku(getStatusResult);
                    }).subscribe(Functions.EMPTY_ACTION, e -> Log.d("SkuRequester", "Something wrong when querySkuSetListAndInsertToDB", e));
                }
            }

            // A null status skips vendors, banners and the product-unit refresh, but the
            // display-item fetch below still runs.
            if (getStatusResult != null) {
                ProductCatalog
                        .fetchProducts()
                        .subscribe(vendors -> {
                            ProductCatalog.getInstance().setItems(vendors.getVendors());
                            // The brand order is requested, using the status short key, only when
                            // the fetched vendor list is empty.
                            if (CollectionUtils.isEmpty(vendors.getVendors()))
                                requestBrandOrder(getStatusResult.getShortKey());
                        }, e -> Log.e("SkuRequester", "GetSkuBrandOrderHelper " + e));
                refreshBanners();
                refreshProductUnit(getStatusResult.getTimestamp());
            }

            MakeupImageLoader.fetchDisplayItems(MakeupItemTreeManager.DisplayMakeupType.All).subscribe(getTreeResult -> {
                        // The HAS_SET_SEEN preference makes the ExtrasItem badge get raised once,
                        // on the first successful display-item fetch.
                        if (!PreferenceHelper.getBoolean("HAS_SET_SEEN", false)) {
                            List<NewBadgeState.BadgeItemType> list = new ArrayList<>();
                            list.add(NewBadgeState.BadgeItemType.ExtrasItem);
                            NetworkManager2.getInstance().getNewBadgeState().update(list);

                            PreferenceHelper.setBoolean("HAS_SET_SEEN", true);
                        }
                    }, Functions.emptyConsumer()
            );
        }, throwable -> Log.e("SkuRequester", "GetStatus#onFailure", throwable));
    }

    private static void downloadGenericSku(ApiResponse getStatusResult) {
        boolean statusResultIsNull = getStatusResult == null;
        boolean isPreviewMode = SkuDownloader.ColorPickerSkuDownloader.isActive();
        boolean stillDownloadingSku = genericSkuDownload.get() != null;
        boolean isVideoConsultationEnabled = VideoConsultationUtility.isInMeeting();
        boolean isConsultationEnabled = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled();
        // All five conditions must allow the download: a status is present, the color picker is
        // not active, no download is held, there is no meeting, and consultation is off; otherwise
        // every flag is logged.
        if (!statusResultIsNull && !isPreviewMode && !stillDownloadingSku && !isVideoConsultationEnabled && !isConsultationEnabled) {
            Log.d("SkuManager", "start download generic sku");
            final Observable<SkuResult<String>> downloadObservable = SkuManager2.getInstance().download(getStatusResult, new SkuConfig.SkuRequestBuilder()
                    .setKey(ConsultationKeyProvider.currentKey())
                    .setPriority(NetworkTaskManager.TaskPriority.LOW)
                    .build());

            // Guards against two callers that both passed the null check above; the loser's
            // observable is never subscribed here.
            if (genericSkuDownload.compareAndSet(null, downloadObservable)) {
                // doFinally clears the reference after success, error or dispose, so a later
                // status can start a new download.
                downloadObservable.doFinally(() -> SkuRequester.onGenericSkuFinished())
                        .subscribe(result -> SkuRequester.onGenericSkuSuccess(result), e -> SkuRequester.onGenericSkuFailed(e));
            }
        } else {
            Log.d("SkuManager", "statusResultIsNull = " + statusResultIsNull + " isPreviewMode " + isPreviewMode +
                    " stillDownloadingSku= " + stillDownloadingSku + " " +
                    "isVideoConsultationEnabled= " + isVideoConsultationEnabled + " " +
                    "isConsultationEnabled= " + isConsultationEnabled);
        }
    }

    private static void onGenericSkuFinished() throws Exception {
        Log.d("SkuManager", "download generic sku finish");
        genericSkuDownload.set(null);
    }

    /**
     * Failure and success are only logged; the held reference is released by doFinally, not here.
     */
    private static void onGenericSkuFailed(Throwable e) throws Exception {
        Log.d("SkuManager", "download generic sku failed", e);
    }

    private static void onGenericSkuSuccess(SkuResult result) throws Exception {
        Log.d("SkuManager", "download generic sku success");
    }

    private static void requestBrandOrder(final long shortKey) {
        // Both the result and any error are discarded here.
        new FetchLongKey(shortKey)
                .toObservable().subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
    }

    private static void requestBanners() {
        new FetchBannerAd(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND, Value.getDeviceId()).toObservable().subscribe(
                result -> {
                    // Maps each ad unit type to its banners, skipping contents with no banners; a
                    // later content with the same type overwrites an earlier one. The map is saved
                    // as JSON.
                    Map map = new HashMap<>();
                    for (BannerContent content : result.getResults()) {
                        if (!CollectionUtils.isEmpty(content.getBanners()))
                            map.put(content.getAdUnit().getType(), content.getBanners());
                    }
                    BannerPreferences.saveDefaultLandingBrands(JsonUtils.GSON.toJson(map));
                }, e -> Log.e("SkuRequester", "requestGetBanners " + e))
        ;
    }

    public static void loadPreviews() {
        // The static loading flag stops overlapping loads. When the cache is expired, the flag
        // stays set until the paging run finishes or fails.
        if (!PreviewLoader.loading) {
            PreviewLoader.loading = true;
            if (PeriodicCache.PRODUCT_PREVIEW.isExpired()) {
                new PreviewLoader().loadFirstPage();
            } else {
                // On a cache hit, the flag is cleared at once because no network work follows.
                PreviewLoader.loading = false;
                JSONArray jsonArray = PeriodicCache.PRODUCT_PREVIEW.getJsonArray();
                // A null array or an empty string clears the cache; otherwise the ids are parsed
                // and handed to SkuManager2.
                if (jsonArray == null) {
                    PeriodicCache.PRODUCT_PREVIEW.clearEntries();
                } else {
                    String previewJson = jsonArray.toString();
                    if (TextUtils.isEmpty(previewJson)) {
                        PeriodicCache.PRODUCT_PREVIEW.clearEntries();
                    } else {
                        List<Sku.SkuId> previewSkus = Model.listFromJson(Sku.SkuId.class, previewJson);
                        SkuManager2.getInstance().addPreviewSkus(previewSkus);
                    }
                }
            }
        }
    }

    private static void refreshProductUnit(long timestamp) {
        new FetchTimestamped(timestamp).toObservable().subscribe(
                result -> {
                    // Skipped during a video meeting, like the status callback.
                    if (VideoConsultationUtility.isInMeeting()) {
                        return;
                    }
                    ProductItemInfoUnit.downloadCustomerLogos();
                }, Functions.emptyConsumer());
    }

    /**
     * loading and retriesLeft are static, so they are shared by every loader. retriesLeft drops on
     * each failed page request and is reset after a complete load; once it reaches 0, an error no
     * longer triggers a reload.
     */
    public static class PreviewLoader {
        private static boolean loading = false;
        private static int retriesLeft = 3;
        /**
         * Collects every page for this loader instance and is written to the cache only after the
         * last page.
         */
        private final List<Sku.SkuId> previewSkus = new LinkedList<>();

        private void loadFirstPage() {
            loadPage(0, 100);
        }

        private void loadPage(final int offset, final int limit) {
            NetworkProduct.getAllSkuIds(offset, limit)
                    .then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<Sku.SkuId>>() {
                        @Override
                        protected void onDone(NetworkCommon.PageResult<Sku.SkuId> result) {
                            // A missing result, result list or total size is reported through fail
                            // with a fixed error code.
                            if (result == null || result.results == null || result.totalSize == null) {
                                fail(-2147483644);
                            } else {
                                previewSkus.addAll(result.results);
                                // Each page reaches SkuManager2 immediately, so previews become
                                // available before the full list is done.
                                SkuManager2.getInstance().addPreviewSkus(result.results);
                                // The next offset is the current offset plus this page's size. For
                                // example, with totalSize 250, pages at 0, 100 and 200 return 100,
                                // 100 and 50; goToPage then reaches 250, which is not below 250,
                                // so loading ends.
                                int goToPage = offset + result.results.size();
                                if (goToPage < result.totalSize) {
                                    loadPage(goToPage, 100);
                                } else {
                                    // The cache is replaced with the complete list, the retry
                                    // budget is restored and the loading flag is released.
                                    PeriodicCache.PRODUCT_PREVIEW.invalidate();
                                    PeriodicCache.PRODUCT_PREVIEW.put(Model.listToJsonArray(previewSkus));
                                    Log.i("RequestProductPreview", "Done! total size is " + previewSkus.size());
                                    retriesLeft = 3;
                                    loading = false;
                                }
                            }
                        }

                        @Override
                        protected void onError(int errorCode) {
                            // loading is cleared first so the retry through loadPreviews is not
                            // blocked by its own guard.
                            loading = false;
                            Log.e("RequestProductPreview", "query failed with offset=" + offset + " limit=" + limit + " errorCode=" + errorCode);
                            // Pre-decrement from 3 means retries follow the first and second
                            // failures, and the third failure stops. A retry re-checks cache
                            // expiry and starts a fresh loader at offset 0, dropping the pages
                            // collected so far.
                            if (--retriesLeft > 0) {
                                SkuRequester.loadPreviews();
                            }
                        }
                    });
        }

        /**
         * Clears both the cache and SkuManager2's preview SKUs; loading and retriesLeft are left
         * as they are.
         */
        public static void clearPreviewCache() {
            PeriodicCache.PRODUCT_PREVIEW.clearEntries();
            SkuManager2.getInstance().clearPreviewSkus();
        }
    }
}
