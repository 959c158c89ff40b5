/*
 * Downloads the brand's fixed web pages (QR code, share, expired brand and virtual try-on, plus
 * the ibon page on demand) and keeps each in its own folder under consultation_web_page. It also
 * turns the stored index files into file URLs for display. PageLoader drives one page: it reuses
 * the folder if its recorded index file still exists, otherwise it downloads the page URL into the
 * folder. It then searches the result for index.html, records that path through the page's
 * PageCache and emits the page name. FilePageCache pairs a folder with a PagePreferenceStore that
 * reads, writes and clears the path in QuickLaunchState, so the getters here only see a page after
 * a successful load.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.network.Downloads;
import com.pf.common.network.Pair2;
import com.pf.common.utility.FileUtils2;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchState;

public final class WebPageDownloader {

    static Completable downloadWebPage(final ConsultationModeUnit.DownloadFailureListener callback) {
        ConsultationModeUnit.logTestMessage("Test_Log", "start download web page");
        // delayErrors is true, so every configured page is attempted even if one fails, and errors
        // are reported only after all pages have finished. Each page that loads triggers
        // onItemDownloaded.
        return Observable.just(ConsultationModeUnit.getBrandSetting()).flatMapIterable(
                setting -> createWebPageLoaders(setting)).flatMapCompletable(pageLoader -> downloadPageLoader(callback, pageLoader), true)
                .doOnError((Consumer<Throwable>) e -> logWebPageError(e))
                .doFinally(() -> logWebPageFinish());
    }

    private static Iterable<PageLoader> createWebPageLoaders(ConsultationModeUnit.BrandSetting setting) throws Exception {
        ConsultationModeUnit.logTestMessage("Test_Log", "start create web page downloader from setting");
        return createPageLoaders(setting);
    }

    private static CompletableSource downloadPageLoader(ConsultationModeUnit.DownloadFailureListener callback, PageLoader pageLoader) throws Exception {
        return pageLoader.loadPage().ignoreElement().doOnComplete(callback::onItemDownloaded);
    }

    private static void logWebPageError(Throwable e) throws Exception {
        ConsultationModeUnit.logTestError("Test_Log", "download web page failed", e);
    }

    private static void logWebPageFinish() throws Exception {
        ConsultationModeUnit.logTestMessage("Test_Log", "download web page finish");
    }

    public static Single<String> loadWebPage(String pageUrl) {
        // The ibon page is not part of the brand setting set. It is loaded from the caller's URL
        // into IBON_PAGE, reusing any cached copy, and emits IBON_PAGE when done.
        return new PageLoader("IBON_PAGE", pageUrl, ibonPageCache()).loadPage();
    }

    /**
     * Counts the configured QR code, share and expired brand URLs. For example, QR code and share
     * set with the expired page URL empty gives 2. The count is taken when this method is called,
     * not at subscription, because the result is wrapped with Single.just.
     */
    static Single<Integer> countWebPageDownloads() {
        ConsultationModeUnit.logTestMessage("Test_Log", "Start create web page download count single");
        ConsultationModeUnit.BrandSetting setting = ConsultationModeUnit.getBrandSetting();
        int webPageCount = 0;
        if (!TextUtils.isEmpty(setting.getQrCodePageUrl())) {
            ++webPageCount;
        }

        if (!TextUtils.isEmpty(setting.getSharePageUrl())) {
            ++webPageCount;
        }

        if (!TextUtils.isEmpty(setting.getExpiredBrandPageUrl())) {
            ++webPageCount;
        }

        ConsultationModeUnit.logTestMessage("Test_Log", "Finish create web page download count single");
        return Single.just(webPageCount);
    }

    // Clears the stored QR code, share, ibon and expired brand pages.
    static Completable downloadAllWebPages() {
        // The four clears run merged on the io scheduler. Each drops its stored path before
        // deleting its folder, and the merge completes once all have finished.
        return Completable.merge(
                ImmutableList.of(qrCodePageCache().clearPage(),
                        sharePageCache().clearPage(),
                        ibonPageCache().clearPage(),
                        expiredBrandPageCache().clearPage()))
                .subscribeOn(Schedulers.io());
    }

    public static File getQrCodePageFile() {
        return qrCodePageCache().getExistingFile();
    }

    public static String getQrCodePagePath() {
        File file = qrCodePageCache().getExistingFile();
        // Returns an empty string instead of null when no stored file exists.
        return file != null ? file.getAbsolutePath() : "";
    }

    static boolean hasQrCodePage() {
        // True only while the recorded QR code index file exists on disk.
        return getQrCodePageFile() != null;
    }

    public static File getSharePageFile() {
        return sharePageCache().getExistingFile();
    }

    public static File getIbonPageFile() {
        return ibonPageCache().getExistingFile();
    }

    public static File getExpiredBrandPageFile() {
        return expiredBrandPageCache().getExistingFile();
    }

    public static File getVirtualTryonPageFile() {
        return virtualTryonPageCache().getExistingFile();
    }

    public static String getIbonPageUrl() {
        File file = getIbonPageFile();
        if (file != null) {
            return "file://" + file + "?locale=" + QuickLaunchState.getLanguage();
        }
        return "";
    }

    public static String getSharePageUrl() {
        File file = getSharePageFile();
        if (file != null) {
            // Same form as the ibon URL, with an extra android=1 query parameter.
            return "file://" + file + "?locale=" + QuickLaunchState.getLanguage() + "&android=1";
        }
        return "";
    }

    public static String getExpiredBrandPageUrl() {
        File file = getExpiredBrandPageFile();
        if (file != null) {
            return "file://" + file + "?locale=" + QuickLaunchState.getLanguage();
        }
        return "";
    }

    public static String getVirtualTryonPageUrl() {
        File file = getVirtualTryonPageFile();
        if (file != null) {
            // No locale parameter is added for this page.
            return "file://" + file;
        }
        return "";
    }

    private static PageCache qrCodePageCache() {
        // Each page has a fixed folder named after its loader's page name, plus its own
        // QuickLaunchState path entries. The other cache factories below follow the same pattern.
        return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/QR_CODE_PAGE"), new PagePreferenceStore() {
            @Override
            public String getStoredPath() {
                return QuickLaunchState.getQrCodePagePath();
            }

            @Override
            public void setStoredPath(String pagePath) {
                QuickLaunchState.setQrCodePagePath(pagePath);
            }

            @Override
            public void clearStoredPath() {
                QuickLaunchState.clearQrCodePagePath();
            }
        });
    }

    private static PageCache sharePageCache() {
        return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/SHARE_PAGE"), new PagePreferenceStore() {
            @Override
            public String getStoredPath() {
                return QuickLaunchState.getSharePagePath();
            }

            @Override
            public void setStoredPath(String pagePath) {
                QuickLaunchState.setSharePagePath(pagePath);
            }

            @Override
            public void clearStoredPath() {
                QuickLaunchState.clearSharePagePath();
            }
        });
    }

    private static PageCache ibonPageCache() {
        return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/IBON_PAGE"), new PagePreferenceStore() {
            @Override
            public String getStoredPath() {
                return QuickLaunchState.getIbonPagePath();
            }

            @Override
            public void setStoredPath(String pagePath) {
                QuickLaunchState.setIbonPagePath(pagePath);
            }

            @Override
            public void clearStoredPath() {
                QuickLaunchState.clearIbonPagePath();
            }
        });
    }

    private static PageCache expiredBrandPageCache() {
        return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/EXPIRED_BRAND_PAGE"), new PagePreferenceStore() {
            @Override
            public String getStoredPath() {
                return QuickLaunchState.getExpiredBrandPagePath();
            }

            @Override
            public void setStoredPath(String pagePath) {
                QuickLaunchState.setExpiredBrandPagePath(pagePath);
            }

            @Override
            public void clearStoredPath() {
                QuickLaunchState.clearExpiredBrandPagePath();
            }
        });
    }

    private static PageCache virtualTryonPageCache() {
        return new FilePageCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/VIRTUAL_TRYON_FILTER_PAGE"), new PagePreferenceStore() {
            @Override
            public String getStoredPath() {
                return QuickLaunchState.getVirtualTryonFilterPagePath();
            }

            @Override
            public void setStoredPath(String pagePath) {
                QuickLaunchState.setVirtualTryonFilterPagePath(pagePath);
            }

            @Override
            public void clearStoredPath() {
                QuickLaunchState.clearVirtualTryonFilterPagePath();
            }
        });
    }

    private static Iterable<PageLoader> createPageLoaders(ConsultationModeUnit.BrandSetting setting) {
        // Loaders are added in the order QR code, share, expired brand, virtual try-on, and any
        // null or empty URL is skipped. For example, only a share URL gives a single SHARE_PAGE
        // loader.
        Collection<PageLoader> pageMap = new ArrayList<>();
        String qrCodePageUrl = setting.getQrCodePageUrl();
        if (!TextUtils.isEmpty(qrCodePageUrl)) {
            pageMap.add(new PageLoader("QR_CODE_PAGE", qrCodePageUrl, qrCodePageCache()));
        }

        String sharePageUrl = setting.getSharePageUrl();
        if (!TextUtils.isEmpty(sharePageUrl)) {
            pageMap.add(new PageLoader("SHARE_PAGE", sharePageUrl, sharePageCache()));
        }

        String expiredBrandPageUrl = setting.getExpiredBrandPageUrl();
        if (!TextUtils.isEmpty(expiredBrandPageUrl)) {
            pageMap.add(new PageLoader("EXPIRED_BRAND_PAGE", expiredBrandPageUrl, expiredBrandPageCache()));
        }

        String virtualTryonPageUrl = setting.getVirtualTryonFilterPageUrl();
        if (!TextUtils.isEmpty(virtualTryonPageUrl)) {
            pageMap.add(new PageLoader("VIRTUAL_TRYON_FILTER_PAGE", virtualTryonPageUrl, virtualTryonPageCache()));
        }

        return pageMap;
    }

    /**
     * Persists one page's index file path. PageLoader writes the absolute path after a load, and
     * FilePageCache clears it along with the folder.
     */
    interface PagePreferenceStore {
        String getStoredPath();

        void setStoredPath(String pagePath);

        void clearStoredPath();
    }

    /**
     * A cache backed by a folder on disk plus a stored index path. Both constructor arguments are
     * checked for null at construction.
     */
    static final class FilePageCache implements PageCache {
        private final File directory;
        private final PagePreferenceStore store;

        FilePageCache(File directory, PagePreferenceStore store) {
            this.directory = Objects.requireNonNull(directory);
            this.store = Objects.requireNonNull(store);
        }

        @Override
        public File getDirectory() {
            return this.directory;
        }

        @Override
        public File getExistingFile() {
            // The recorded path is checked on disk on each call, so a file deleted outside this
            // class makes the page read as absent.
            File file = new File(this.store.getStoredPath());
            return file.exists() ? file : null;
        }

        @Override
        public void setStoredPath(String pagePath) {
            this.store.setStoredPath(pagePath);
        }

        @Override
        public Completable clearPage() {
            // The work is deferred until subscription, so callers choose the thread. The stored
            // path is cleared first and the folder is deleted after.
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    FilePageCache.this.store.clearStoredPath();
                    FileUtils2.deleteRecursively(FilePageCache.this.directory);
                }
            });
        }
    }

    interface PageCache {
        File getDirectory();

        void setStoredPath(String pagePath);

        File getExistingFile();

        Completable clearPage();
    }

    /**
     * Loads one named page from a URL into a PageCache. All three arguments must be non-null, and
     * the URL must parse as a URI or the download step fails.
     */
    static final class PageLoader {
        private final String pageName;
        private final String pageUrl;
        private final PageCache pageCache;

        PageLoader(String pageName, String pageUrl, PageCache pageCache) {
            this.pageName = Objects.requireNonNull(pageName);
            this.pageUrl = Objects.requireNonNull(pageUrl);
            this.pageCache = Objects.requireNonNull(pageCache);
        }

        Single<String> loadPage() {
            return Single.just(this.pageCache.getDirectory()).flatMap(new Function() {
                public SingleSource<String> loadFromCacheOrDownload(File destinationDir) throws Exception {
                    File destinationFile = PageLoader.this.pageCache.getExistingFile();
                    // A cache hit requires both the folder and the recorded index file to exist.
                    // On a hit, the folder path is emitted and no network request is made.
                    if (destinationDir.exists() && destinationFile != null && destinationFile.exists()) {
                        return Single.just(destinationDir.getPath());
                    }

                    return this.downloadToFile(destinationDir);
                }

                private SingleSource<String> downloadToFile(File destinationDir) throws IOException {
                    URI uri = URI.create(PageLoader.this.pageUrl);
                    // Downloads through the shared network task manager into a temp file, with the
                    // page folder as destination. The path of the resulting file is emitted and
                    // treated below as the page root.
                    return (new Downloads.RequestBuilder()).setUri(uri).setFile(DownloadFolderHelper.createTempDownloadFile(uri)).setDestinationDir(destinationDir).start(NetworkTaskManagerProvider.getInstance()).observe().map(new Function() {
                        public String toFilePath(Pair2.FilePair pair) throws Exception {
                            return pair.getFile().getPath();
                        }

                        @Override
                        public Object apply(Object o) throws Exception {
                            return this.toFilePath((Pair2.FilePair) o);
                        }
                    });
                }

                @Override
                public Object apply(Object o) throws Exception {
                    return this.loadFromCacheOrDownload((File) o);
                }
            }).map(new Function() {
                public String resolveIndexPage(String pageDir) throws Exception {
                    // The search runs on both cache hits and fresh downloads, so the stored path
                    // is rewritten on every load. A tree without index.html fails the Single with
                    // FileNotFoundException and stores nothing. The page name, not the path, is
                    // emitted.
                    File indexPage = this.findIndexFile(new File(pageDir), "index.html");
                    if (indexPage == null) {
                        throw new FileNotFoundException("index html is missing");
                    } else {
                        PageLoader.this.pageCache.setStoredPath(indexPage.getAbsolutePath());
                        return PageLoader.this.pageName;
                    }
                }

                // Searches matching entries first, otherwise every entry of the directory, recursively.
                private File findIndexFile(File directory, final String targetFileName) {
                    if (directory.isDirectory()) {
                        File[] files = directory.listFiles((dir, name) -> {
                            return name.equalsIgnoreCase(targetFileName);
                        });
                        if (files == null || files.length <= 0) {
                            files = directory.listFiles();
                        }

                        int length = files.length;

                        // Depth-first, returning the first hit. File.listFiles gives no order
                        // guarantee, so with index.html in several subfolders the chosen one can
                        // vary. For example, for root/site/index.html, root has no match, so site
                        // is searched and its index.html is returned.
                        for (int i = 0; i < length; ++i) {
                            File file = files[i];
                            File indexFile = this.findIndexFile(file, targetFileName);
                            if (indexFile != null) {
                                return indexFile;
                            }
                        }
                    } else if (TextUtils.equals(directory.getName(), targetFileName)) {
                        return directory;
                    }

                    return null;
                }

                @Override
                public Object apply(Object o) throws Exception {
                    return this.resolveIndexPage((String) o);
                }
            });
        }
    }
}
