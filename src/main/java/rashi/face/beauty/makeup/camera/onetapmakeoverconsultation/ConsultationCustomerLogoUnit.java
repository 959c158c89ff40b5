/*
 * Downloads customer logos and SKU series logos through CustomerLogoFetcher and turns its futures
 * into Completables subscribed on the io scheduler. On success it stores each id-to-local-path map
 * as an encoded string in QuickLaunchState preferences. Each method checks the stored string
 * first. When a map is already stored, downloadCustomerLogos and the series step of
 * downloadSkuLogos complete without downloading, and countCustomerLogos reports zero.
 * clearCustomerLogos deletes the files listed in the series map, then resets that map to empty so
 * the series logos can be fetched again.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collection;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuInfo2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuLabel;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.CustomerLogoFetcher;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.CacheProviders;

public final class ConsultationCustomerLogoUnit {
    private static final String LOG_TAG = "ConsultationCustomerLogoUnit";
    private static final String LOG_TAG_LOG_TEST = "Test_Log";

    static CompletableSource downloadCustomerLogos(final ConsultationModeUnit.DownloadCallback listener) {
        // The trace must be closed on every exit: both early returns close it directly, and the
        // future path closes it in cleanup.
        final DebugTrace.TraceSection trace = DebugTrace.begin(LOG_TAG, "downloadCustomerLogos");
        // A non-empty stored logo map, such as the one saveLogoMap writes on success, ends the
        // method at once with a completed Completable.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchState.getCustomerLogoMap())) {
            ConsultationModeUnit.logTestMessage(LOG_TAG_LOG_TEST, "no customer logo");
            trace.close();
            return Completable.complete();
        }
        List<SkuInfo2> infoList = ConsultationModeUnit.getBrandSetting().getCustomerLogoSkus();
        if (infoList.isEmpty()) {
            ConsultationModeUnit.logTestMessage(LOG_TAG_LOG_TEST, "no customer logo");
            trace.close();
            return Completable.complete();
        }
        ConsultationModeUnit.logTestMessage(LOG_TAG_LOG_TEST, "start download customer logo");
        // The fetch is started here, when the method is called; subscribing only waits for its
        // future. fromFuture blocks while it waits, so subscribeOn(io) keeps that wait off the
        // caller's thread. A failed future surfaces as an error of the returned Completable.
        // Progress is reported through the listener handed to the fetcher.
        return Completable.fromFuture(FutureUtils.attach(CustomerLogoFetcher.downloadCustomerLogos(CustomerLogoFetcher.Type.CONSULTATION, infoList, listener), new DefaultFutureCallback<CustomerLogoFetcher.IdLocalPathMap>() {
            @Override
            public void onSuccess(CustomerLogoFetcher.IdLocalPathMap result) {
                saveLogoMap(result);
            }

            private void saveLogoMap(CustomerLogoFetcher.IdLocalPathMap result) {
                // The persisted string is what later calls of downloadCustomerLogos and
                // countCustomerLogos test for emptiness.
                QuickLaunchPreferenceHelper.QuickLaunchState.setCustomerLogoMap(CustomerLogoFetcher.encodeIdLocalPathMap(result));
            }

            @Override
            public void onFailure(Throwable t) {
                ConsultationModeUnit.logTestError(LOG_TAG_LOG_TEST, "download customer logo failed", t);
            }

            @Override
            public void cleanup() {
                ConsultationModeUnit.logTestMessage(LOG_TAG_LOG_TEST, "download customer logo finish");
                trace.close();
            }
        })).subscribeOn(Schedulers.io());
    }

    public static Completable downloadSkuLogos(Iterable<SkuMetadata> metadataList) {
        // flatMapCompletable maps each CustomerInfoResponse to a Completable through apply and
        // merges them. The result completes once every response's series step has completed, and
        // fails on the first error.
        return CustomerLogoFetcher.fetchLogoResponses(metadataList).flatMapCompletable(new Function<CustomerInfoResponse, CompletableSource>() {
            public CompletableSource downloadSkuSeriesLogos(CustomerInfoResponse response) throws Exception {
                // Checked for each response when apply runs, so a series map saved from an earlier
                // response makes later responses complete without downloading.
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchState.getSkuSeriesLogoMap())) {
                    return Completable.complete();
                }
                if (null == response) {
                    ConsultationModeUnit.logTestMessage(LOG_TAG, "Consultation downloadSkuSeriesLogos response null");
                    return Completable.complete();
                }
                Collection<SkuLabel> skuLabels = response.getCustomerInfos();
                if (skuLabels.isEmpty()) {
                    return Completable.complete();
                }
                // onFailure does nothing, so a failed series download is not logged here.
                // fromFuture still passes the failure on as an error of this response's
                // Completable.
                return Completable.fromFuture(FutureUtils.attach(CustomerLogoFetcher.downloadSeriesLogos(CustomerLogoFetcher.SkuSeriesType.CONSULTATION, skuLabels), new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
                    @Override
                    public void onSuccess(CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
                        saveSeriesMap(result);
                    }

                    private void saveSeriesMap(CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
                        // A null result leaves the stored map as it was, so the next call
                        // downloads again.
                        if (null != result) {
                            QuickLaunchPreferenceHelper.QuickLaunchState.setSkuSeriesLogoMap(CustomerLogoFetcher.encodeSkuSeriesLocalPathMap(result));
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }));
            }

            @Override
            public CompletableSource apply(CustomerInfoResponse customerInfoResponse) throws Exception {
                return downloadSkuSeriesLogos(customerInfoResponse);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Returns 0 when a customer logo map is already stored. Otherwise it returns the number of
     * customer logo SKUs in the brand setting: for example, 3 SKUs and no stored map give a count
     * of 3.
     */
    static Single<Integer> countCustomerLogos() {
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchState.getCustomerLogoMap())) {
            ConsultationModeUnit.logTestMessage(LOG_TAG_LOG_TEST, "No local image mapping create customer logo count single with value " + 0);
            return Single.just(0);
        }
        ConsultationModeUnit.logTestMessage(LOG_TAG_LOG_TEST, "Has local image mapping create customer logo count single with value");
        return Single.just(ConsultationModeUnit.getBrandSetting().getCustomerLogoSkus().size());
    }

    /**
     * Runs on the subscriber's thread when subscribed. It empties the customer info JSON cache,
     * then deletes each existing file named in the decoded series map, ignoring the result of each
     * delete. Clearing the map to "" lets downloadSkuLogos fetch again. The customer logo map is
     * not changed here.
     */
    static Completable clearCustomerLogos() {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                CacheProviders.JSONCacheProviders.INSTANCE.getCustomerInfoCache.clear();
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchState.getSkuSeriesLogoMap())) {
                    for (String path : CustomerLogoFetcher.decodeSkuSeriesLocalPathMap(QuickLaunchPreferenceHelper.QuickLaunchState.getSkuSeriesLogoMap()).values()) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    QuickLaunchPreferenceHelper.QuickLaunchState.setSkuSeriesLogoMap("");
                }
            }
        });
    }

}
