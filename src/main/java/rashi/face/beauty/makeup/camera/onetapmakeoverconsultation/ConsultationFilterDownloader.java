/*
 * Downloads the consultation camera filter. It fetches the store setting for the current brand and
 * store, picks the filter guid list suited to the device, resolves those guids to template items
 * and downloads the first item's file. The file's path is kept in the quick-launch preferences
 * through FilterCache, which pairs a fixed download folder with a FilterPathStore. The download,
 * getFilterPath and clearFilterCache each build a new FilterCache and share state only through
 * that preference entry and that folder. countFilterDownloads reports whether any filter guids
 * exist at all.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.text.TextUtils;

import com.pf.common.android.DeviceUtils;
import com.pf.common.network.Downloads;
import com.pf.common.network.Pair2;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuMetadataManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class ConsultationFilterDownloader {

    public static Completable downloadConsultationFilter(final ConsultationModeUnit.DownloadCallback callback) {
        final String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        final String storeId = ConsultationModeUnit.getStoreId();
        // Both ids are required; if either is empty, the method returns an error before any
        // request is made.
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(storeId)) {
            return Completable.error(new RuntimeException("brand and store id should not be empty"));
        }

        // The cache strategy forces a network fetch, so a previously cached store setting is not
        // reused here.
        return new MakeupApi.FetchItemsByPair(brandId, storeId)
                .setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .toObservable()
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ConsultationModeUnit.logTestError("Test_Log","getBrandStoreSetting error",throwable);
                    }
                })
                .flatMap((Function) new Function<StoreSettingResponse, SingleSource>() {
                    @Override
                    public SingleSource apply(StoreSettingResponse storeSettingResponse) throws Exception {
                        // The brand store setting is saved before the guid list is checked, so it
                        // is saved even when the chain later fails for lack of guids.
                        SkuManager2.getInstance().save(SkuMetadataManager.getBrandStoreSetting(brandId, storeId));

                        // Tablets prefer the high-resolution guids and phones prefer the normal
                        // ones, each falling back to the other list when its own is empty. For
                        // example, a tablet with no high-resolution guids but two normal ones uses
                        // the two normal ones.
                        final boolean isTablet = DeviceUtils.isTablet();
                        final List<String> guidList;
                        if (isTablet) {
                            guidList = pickGuidList(storeSettingResponse.getFilterHighResolutionGuids(), storeSettingResponse.getFilterGuids());
                        } else {
                            guidList = pickGuidList(storeSettingResponse.getFilterGuids(), storeSettingResponse.getFilterHighResolutionGuids());
                        }

                        if (CollectionUtils.isEmpty((Collection<?>) guidList)) {
                            // When both lists are empty, the chain ends with an error, which the
                            // later doOnError logs.
                            return Single.error(new IllegalArgumentException("no filter guids"));
                        }

                        ConsultationModeUnit.logTestMessage("Test_Log","get live frame is tablet: " + isTablet +
                                " with guids " + guidList);
                        return new CollageTemplateRequest.CollageGuidRequest(guidList, brandId).toSingle();
                    }
                })
                .flatMapCompletable(new Function() {
                    @Override
                    public Object apply(Object value) throws Exception {
                        return downloadLiveFrame((Collection<TemplateItem>) value);
                    }

                    // Only the first template item is used and any further items are ignored. No
                    // items, or a URI without a path, yields Completable.complete() and nothing is
                    // downloaded.
                    public CompletableSource downloadLiveFrame(final Collection<TemplateItem> items) throws Exception {
                        if (CollectionUtils.isEmpty(items) || isInvalidUri(items.iterator().next().getDownloadUri())) {
                            return Completable.complete();
                        }

                        final TemplateItem item = items.iterator().next();
                        String url = item.getDownloadUri().toString();
                        ConsultationModeUnit.logTestMessage("Test_Log","begin download live frame with type= " +
                                item.getType() + ", download url=" + url);
                        // The new FilterCache points at the same folder and preference entry that
                        // getFilterPath and clearFilterCache use.
                        return new FilterUrlDownloader(url, createFilterCache())
                                .downloadFilterFile()
                                .ignoreElement();
                    }

                    private boolean isInvalidUri(URI uri) {
                        return uri == null || TextUtils.isEmpty(uri.getPath());
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ConsultationModeUnit.logTestError("Test_Log","downloadFilter failed",throwable);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // The callback fires whether the chain completes, errors or is disposed,
                        // so callers learn the step is over but not whether it succeeded.
                        callback.onComplete();
                    }
                });

    }

    // Returns the preferred list unless it is empty.
    private static List<String> pickGuidList(final List<String> listA, final List<String> lists) {
        // A null list counts as empty. For example, an empty preferred list with [a, b] as
        // fallback returns [a, b]; when both are empty, the empty fallback is returned.
        return CollectionUtils.isEmpty((Collection<?>) listA) ? lists : listA;
    }

     /**
      * Returns 1 when the store setting has any filter guids and 0 otherwise. Empty brand or store
      * ids give 0 without a request.
      */
     static Single<Integer> countFilterDownloads() {
        final String brandId = ConsultationModeUnit.getBrandSetting().getBrandId();
        final String storeId = ConsultationModeUnit.getStoreId();

        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(storeId)) {
            return Single.just(0);
        }

        // The store setting is fetched on the io scheduler through the shared network task
        // manager.
        return RequestBuilderHelper.fetchFeatureList(brandId, storeId)
                .buildRx(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                .map(new Function<StoreSettingResponse, Integer>() {
                    @Override
                    public Integer apply(final StoreSettingResponse response) throws Exception {
                        // Only emptiness is tested, so the order of the two lists does not matter.
                        // The count is 1 when either list has a guid, and the device type is not
                        // checked here.
                        if (CollectionUtils.isEmpty((Collection<?>) pickGuidList(response.getFilterGuids(), response.getFilterHighResolutionGuids()))) {
                            return 0;
                        }
                        return 1;
                    }
                });
    }

    public static String getFilterPath() {
        File filterFile = getCachedFilterFile();

        // When no stored file exists, the result is an empty string, not null.
        return filterFile != null ? filterFile.getAbsolutePath() : "";
    }

    public static Completable clearFilterCache() {
        // The stored path is cleared before the folder is deleted; subscribeOn runs both steps on
        // the io scheduler.
        return createFilterCache().clearCache()
                .subscribeOn(Schedulers.io());
    }

    private static File getCachedFilterFile() {
        return createFilterCache().getCachedFile();
    }

    private static FilterCache createFilterCache() {
        // The folder is CAMERA_FILTER under consultation_filter in the download folder, and the
        // path store is backed by the quick-launch preferences.
        return new FilterCache(
                new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_filter/CAMERA_FILTER"),
                new FilterPathStore() {
                    @Override
                    public String getStoredPath() {
                        return QuickLaunchPreferenceHelper.QuickLaunchState.getStoredFilterPath();
                    }

                    @Override
                    public void storePath(final String path) {
                        QuickLaunchPreferenceHelper.QuickLaunchState.storeFilterPath(path);
                    }

                    @Override
                    public void clearStoredPath() {
                        QuickLaunchPreferenceHelper.QuickLaunchState.clearStoredFilterPath();
                    }

                });

    }

    /**
     * Downloads the file at one URL into the cache folder, unless a file recorded in the cache
     * still exists.
     */
    private static final class FilterUrlDownloader {

        private final String url;
        private final FilterCache cache;

        FilterUrlDownloader(final String url, final FilterCache cache) {
            this.url = Objects.requireNonNull(url);
            this.cache = Objects.requireNonNull(cache);
        }

        Single<String> downloadFilterFile() {
            return Single.just(cache.getDirectory())
                    .flatMap(new Function() {
                        @Override
                        public Object apply(Object value) throws Exception {
                            return resolveCachedFile((File) value);
                        }

                        // Reuses the stored filter file while it still exists, otherwise downloads it again.
                        public SingleSource<String> resolveCachedFile(final File folder) throws Exception {
                            File cachedFile = cache.getCachedFile();
                            // The folder and the stored file must both exist. If either is
                            // missing, the file is downloaded again even though a path is stored.
                            if (folder.exists() && cachedFile != null && cachedFile.exists()) {
                                return Single.just(cachedFile.getPath());
                            }

                            return downloadFile(folder)
                                    .map(new Function() {
                                        @Override
                                        public Object apply(Object value) throws Exception {
                                            return appendFileName((String) value);
                                        }

                                        public String appendFileName(final String resultPath) throws Exception {
                                            // FilenameUtils.getBaseName drops the directories and
                                            // the extension. For example, a URL ending in
                                            // /filters/live.zip gives live, so a downloaded path
                                            // of /d/tmp is stored as /d/tmp/live.
                                            final String lookupFilePath = resultPath + "/" + getBaseFileName();

                                            // Storing the path lets the next call reuse it instead
                                            // of downloading again.
                                            cache.savePath(lookupFilePath);
                                            return lookupFilePath;
                                        }

                                        private String getBaseFileName() {
                                            return FilenameUtils.getBaseName(url);
                                        }
                                    });
                        }

                        private Single<String> downloadFile(final File folder) throws IOException {
                            // URI.create throws IllegalArgumentException on a malformed URL, which
                            // surfaces as an error of the returned single.
                            final URI uri = URI.create(url);
                            // The request gets a temporary file made from the URI and the cache
                            // folder as its destination. The path of the file in each emitted pair
                            // becomes the result.
                            return new Downloads.RequestBuilder()
                                    .setUri(uri)
                                    .setFile(DownloadFolderHelper.createTempDownloadFile(uri))
                                    .setDestinationDir(folder)
                                    .start(NetworkTaskManagerProvider.getInstance())
                                    .observe()
                                    .map(new Function<Pair2.FilePair, String>() {
                                        @Override
                                        public String apply(final Pair2.FilePair filePair) throws Exception {
                                            return getFilePath(filePair);
                                        }
                                    });
                        }

                        private String getFilePath(final Pair2.FilePair filePair) throws Exception {
                            return filePair.getFile().getPath();
                        }
                    });
        }
    }

    /**
     * Pairs the download folder with the stored file path. Each instance holds no state beyond
     * these two references.
     */
    private static final class FilterCache {
        private final File directory;
        private final FilterPathStore pathStore;

        FilterCache(final File directory, final FilterPathStore pathStore) {
            this.directory = Objects.requireNonNull(directory);
            this.pathStore = Objects.requireNonNull(pathStore);
        }

        File getDirectory() {
            return directory;
        }

        File getCachedFile() {
            // The stored path is checked against the file system on each call, not cached.
            final File file = new File(pathStore.getStoredPath());
            // A stored path whose file no longer exists gives null, so a deleted file counts as
            // not cached.
            return file.exists() ? file : null;
        }

        public void savePath(final String path) {
            pathStore.storePath(path);
        }

        Completable clearCache() {
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    pathStore.clearStoredPath();
                    // The whole folder is deleted, not only the file whose path was stored.
                    FileUtils2.deleteRecursively(directory);
                }
            });
        }
    }

    /**
     * Reads, writes and clears the stored filter path; createFilterCache backs it with the
     * quick-launch preferences.
     */
    interface FilterPathStore {
        String getStoredPath();
        void storePath(String path);
        void clearStoredPath();
    }

}
