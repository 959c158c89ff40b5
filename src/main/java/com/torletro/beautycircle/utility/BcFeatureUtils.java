/*
 * Reads feature switches and brand banner data out of the init response that NetworkService and
 * NetworkManager hold in static fields. The synchronous checks read whatever response is present
 * at call time. The async variants first wait for NetworkService.ready() or a point-system query,
 * then pass the PromisedTask outcome into a Guava SettableFuture. That future completes with the
 * value, or fails with a RuntimeException that carries the error code. The brand banner helpers
 * read NetworkManager.initResponse, while the feature checks read NetworkService.initResponse.
 */
package com.torletro.beautycircle.utility;

import android.text.TextUtils;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.model.network.NetworkService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

import ycl.daltarex.model.network.Key;
import ycl.daltarex.model.network.NetworkManager;

// Feature flags read from the init response.
public class BcFeatureUtils {

    @Deprecated
    public static boolean isLiveTabEnabled() {
        // True when the local "pref_force_enable" preference is set, or when the response lists
        // "LIVE" in discoverTab and carries a live block with a non-empty domainUrl. The
        // left-to-right null checks short-circuit before any dereference, so a missing response
        // simply yields false.
        return BeautyCircleLogger.getInstance().getBoolean("pref_force_enable", false) ||
               (NetworkService.initResponse != null &&
                NetworkService.initResponse.discoverTab != null &&
                !NetworkService.initResponse.discoverTab.isEmpty() &&
                NetworkService.initResponse.discoverTab.contains("LIVE") &&
                NetworkService.initResponse.live != null &&
                !TextUtils.isEmpty(NetworkService.initResponse.live.domainUrl));
    }

    @Deprecated
    public static boolean isCreditEnabled() {
        // credit is a boxed value, so the null check must come before the comparison with 1, which
        // unboxes it; any value other than exactly 1 (for example 0 or 2) counts as disabled.
        return NetworkService.initResponse != null &&
               NetworkService.initResponse.misc != null &&
               NetworkService.initResponse.misc.credit != null &&
               NetworkService.initResponse.misc.credit == 1;
    }

    public static ListenableFuture<Boolean> isLiveTabEnabledAsync() {
        final SettableFuture<Boolean> future = SettableFuture.create();
        // Runs the same test as isLiveTabEnabled, but only after ready() resolves, so the result
        // reflects a loaded init response rather than whatever is present at call time.
        NetworkService.ready().then(new PromisedTask.ResultCallback<NetworkService>() {
            @Override
            protected void onDone(NetworkService result) {
                boolean result_final = BeautyCircleLogger.getInstance().getBoolean("pref_force_enable", false) ||
                        (NetworkService.initResponse != null &&
                         NetworkService.initResponse.discoverTab != null &&
                         !NetworkService.initResponse.discoverTab.isEmpty() &&
                         NetworkService.initResponse.discoverTab.contains("LIVE") &&
                         NetworkService.initResponse.live != null &&
                         !TextUtils.isEmpty(NetworkService.initResponse.live.domainUrl));
                future.set(result_final);
            }

            @Override
            protected void onError(int nErrorCode) {
                super.onError(nErrorCode);
                // A failed ready() surfaces to future listeners as a RuntimeException whose
                // message holds the numeric error code; it never completes with false.
                future.setException(new RuntimeException("error code:" + nErrorCode));
            }
        });
        return future;
    }

    public static ListenableFuture<Boolean> isCreditEnabledAsync() {
        final SettableFuture<Boolean> future = SettableFuture.create();
        // The credit flag comes from one of two sources: the init response when the point system
        // is off, and a separate NetworkCredit.queryPointSystem() call when it is on.
        if(!BcLib.usePointSystem()) {
            NetworkService.ready().then(new PromisedTask.ResultCallback<NetworkService>() {
                @Override
                protected void onDone(NetworkService result) {
                    boolean result_final = NetworkService.initResponse != null &&
                            NetworkService.initResponse.misc != null &&
                            NetworkService.initResponse.misc.credit != null &&
                            NetworkService.initResponse.misc.credit == 1;
                    future.set(result_final);
                }

                @Override
                protected void onError(int nErrorCode) {
                    super.onError(nErrorCode);
                    future.setException(new RuntimeException("error code:" + nErrorCode));
                }
            });
        }
        else {
            NetworkCredit.queryPointSystem().then(new PromisedTask.ResultCallback<NetworkCredit.PointSystem>() {
                @Override
                protected void onDone(NetworkCredit.PointSystem result) {
                    // A null PointSystem or a null credit is read as disabled rather than as an
                    // error.
                    boolean result_final = result != null &&
                                           result.credit != null &&
                                           result.credit == 1;
                    future.set(result_final);
                }

                @Override
                protected void onError(int nErrorCode) {
                    super.onError(nErrorCode);
                    future.setException(new RuntimeException("error code:" + nErrorCode));
                }
            });
        }
        return future;
    }

    /* Misc - Brand Banner */

    public static ListenableFuture<List<Key.Init.Response.BrandBanner>> fetchBrandBanners() {
        // Fails with "common error" when the banner list is null or empty, so callers never
        // receive an empty list through onSuccess.
        final SettableFuture<List<Key.Init.Response.BrandBanner>> future = SettableFuture.create();
        NetworkService.ready().then(new PromisedTask.ResultCallback<NetworkService>() {
            @Override
            protected void onDone(NetworkService result) {
                if (NetworkManager.initResponse != null && NetworkManager.initResponse.misc != null && !CollectionUtils.isEmpty(NetworkManager.initResponse.misc.brandList)) {
                    // The future holds the same list object held by the init response.
                    future.set(NetworkManager.initResponse.misc.brandList);
                } else {
                    future.setException(new RuntimeException("common error"));
                }
            }

            @Override
            protected void onError(int nErrorCode) {
                super.onError(nErrorCode);
                future.setException(new RuntimeException("error code:" + nErrorCode));
            }
        });
        return future;
    }

    public static boolean hasBrandBanners() {
        // Same condition as the check in fetchBrandBanners, but evaluated immediately, without
        // waiting for ready().
        return NetworkManager.initResponse != null && NetworkManager.initResponse.misc != null && !CollectionUtils.isEmpty(NetworkManager.initResponse.misc.brandList);
    }

    public static PromisedTask<?, ?, List<Long>> fetchBrandIds() {
        // Chains onto ready() and maps each banner to its id, keeping list order. For example,
        // banners with ids 5 and 9 give [5, 9]. The task result is null, not an empty list, when
        // there are no banners.
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, List<Long>>() {
            @Override
            protected List<Long> run(NetworkService networkService) throws TaskError {
                if (hasBrandBanners()) {
                    List<Key.Init.Response.BrandBanner> brandBanners = NetworkManager.initResponse.misc.brandList;
                    if(brandBanners == null) {
                        return null;
                    }

                    List<Long> ids = new ArrayList<>();
                    for(Key.Init.Response.BrandBanner brandBanner : brandBanners) {
                        ids.add(brandBanner.id);
                    }
                    return ids;
                } else {
                    return null;
                }
            }
        });
    }
}
