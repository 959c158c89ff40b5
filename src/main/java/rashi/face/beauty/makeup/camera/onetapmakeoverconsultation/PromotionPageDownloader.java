/*
 * Downloads the promotion page named in the brand setting, counts it, and clears downloaded
 * promotion pages. The page id taken from the action URL is looked up through MakeupApi to get its
 * zip URL. WebPageDownloader.PageLoader then downloads the page into
 * consultation_promotion_page/<id> under the download folder, unless a cached copy exists, and
 * records the index file path in QuickLaunchState under that id. The same id is needed later to
 * read the page back through getPromotionPageFile.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.PageListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchState;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class PromotionPageDownloader {

    static Completable downloadPromotionPage(final ConsultationModeUnit.DownloadFailureListener callback) {
        final String promotionPageUrl = ConsultationModeUnit.getBrandSetting().getPromotionPageActionUrl();
        // Any URL that ActionUrlHelper does not treat as a promotion page action URL completes at
        // once with nothing downloaded.
        if (!ActionUrlHelper.isPromotionPageActionUrl(promotionPageUrl)) {
            ConsultationModeUnit.logTestMessage("Test_Log", "download promotion page complete with empty result");
            return Completable.complete();
        }
        ConsultationModeUnit.logTestMessage("Test_Log", "start download promotion page");
        return downloadPageWithCallback(ActionUrlHelper.getPromotionPageId(promotionPageUrl), callback)
                .doOnError((Consumer<Throwable>) e -> logDownloadError(e))
                .doFinally(() -> logDownloadFinish());
    }

    private static void logDownloadError(Throwable e) throws Exception {
        ConsultationModeUnit.logTestError("Test_Log", "download promotion page failed", e);
    }

    private static void logDownloadFinish() throws Exception {
        ConsultationModeUnit.logTestMessage("Test_Log", "download promotion page finish");
    }

    public static Completable downloadPage(String pageName) {
        // For callers without a progress listener; EMPTY receives the per-page notification.
        return downloadPageWithCallback(pageName, ConsultationModeUnit.DownloadFailureListener.EMPTY);
    }

    private static Completable downloadPageWithCallback(final String pageName, final ConsultationModeUnit.DownloadFailureListener callback) {
        // The zip URL is fetched before the loader is built. onItemDownloaded fires only after the
        // page is available, whether it came from cache or a fresh download, and not on error.
        return fetchPageUrl(pageName).flatMapCompletable(pageUrl -> new WebPageDownloader.PageLoader(pageName, pageUrl, getPageCache(pageName)).loadPage().ignoreElement().doOnComplete(() -> callback.onItemDownloaded()));
    }

    public static File getPromotionPageFile(String pageName) {
        // Null when the stored index file no longer exists on disk.
        return getPageCache(pageName).getExistingFile();
    }

    // Clears every promotion page found in the download folder.
    static Completable listDownloadedPages() {
        // Every entry name in the folder is taken as a page name. A missing or empty folder yields
        // an empty list, and merging no clears completes immediately. The listing runs on the
        // subscribing thread, because subscribeOn applies only to the merged clears.
        return Single.<List<String>>fromCallable(() -> {
            File rootDir = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page");
            if (rootDir.exists()) {
                String[] pageNames = rootDir.list();
                if (pageNames != null && pageNames.length > 0) {
                    return Lists.newArrayList(pageNames);
                }
            }

            return Collections.emptyList();
        }).flatMapCompletable(pageNames -> {
            List<Completable> clearPageCompletables = Lists.newArrayList();
            for (String pageName : pageNames) {
                clearPageCompletables.add(getPageCache(pageName).clearPage());
            }

            return Completable.merge(clearPageCompletables).subscribeOn(Schedulers.io());
        });
    }

    /**
     * Uses the same action-URL test as downloadPromotionPage, so the count is 1 exactly when a
     * download would be attempted and 0 otherwise. The test runs at subscription.
     */
    static Single<Integer> countDownloadedPages() {
        ConsultationModeUnit.logTestMessage("Test_Log", "start create promotion page download count single");
        return Single.fromCallable(() -> {
            ConsultationModeUnit.logTestMessage("Test_Log", "promotion page download count single begin");
            if (ActionUrlHelper.isPromotionPageActionUrl(ConsultationModeUnit.getBrandSetting().getPromotionPageActionUrl())) {
                ConsultationModeUnit.logTestMessage("Test_Log", "promotion page download count single return 1");
                return 1;
            } else {
                ConsultationModeUnit.logTestMessage("Test_Log", "promotion page download count single return 0");
                return 0;
            }
        });
    }

    private static Single<String> fetchPageUrl(final String pageName) {
        // Picks the zip URL of the entry whose name matches the requested page in the lookup
        // response.
        return fetchPageResponse(pageName).map(page -> page.getPage(pageName).pageZipUrl);
    }

    public static Single<PageListResponse.PageLookup> fetchPageResponse(String pageName) {
        // Requests only this one page, with the request subscribed on the io scheduler.
        return new MakeupApi.FetchMakeupItemsBy(ImmutableList.of(pageName)).toObservable().subscribeOn(Schedulers.io());
    }

    private static WebPageDownloader.PageCache getPageCache(final String pageName) {
        // A new cache object is built on each call. Its state lives in the page folder and the
        // per-page preference, so any instance for the same name sees the same page.
        return new WebPageDownloader.FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/" + pageName), new WebPageDownloader.PagePreferenceStore() {
            @Override
            public String getStoredPath() {
                return QuickLaunchState.getPromotionPagePath(pageName);
            }

            @Override
            public void setStoredPath(String pagePath) {
                QuickLaunchState.setPromotionPagePath(pageName, pagePath);
            }

            @Override
            public void clearStoredPath() {
                QuickLaunchState.clearPromotionPagePath(pageName);
            }
        });
    }
}
