/*
 * Downloads makeup SKU items and their logos, and manages two global modes that change which items
 * the app offers. Each subclass builds an observable of per-SKU results in its own way (one
 * request, chunks of 30, or from metadata), and all of them pass it to subscribeDownload. That
 * method counts progress on the main thread, checks that every pending id succeeded, downloads
 * logos, and completes resultFuture once with success or the error. The static activate and clear
 * methods of the batch and color-picker downloaders write preference flags, swap the static config
 * and wipe caches; each activation clears its own earlier state first.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite.LookEffectStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuConfig.SkuRequestBuilder;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuResult;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ProductItemInfoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationCustomerLogoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ProgressDialog2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit.ConsoleEnv;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PalettePresetHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.PhotoChooser;

public class SkuDownloader {
    protected final Activity activity;
    /**
     * Completed exactly once by the subscriber at the end of subscribeDownload: set to null on
     * success, or failed with the first error from the chain.
     */
    protected final SettableFuture<Void> resultFuture = SettableFuture.create();
    /**
     * A HashSet, so duplicate ids passed to the constructor collapse and the success check
     * compares against the distinct count.
     */
    protected Set<String> pendingSkus = Sets.newHashSet();
    private final Set<String> failedSkus = Sets.newHashSet();
    private ProgressDialog2 progressDialog;
    /**
     * Increments on every result, success or failure, so the dialog reaches the total even when
     * some items fail.
     */
    private int completedCount;

    /**
     * A cached copy of the preference modes, refreshed only when updateConsultationState is
     * called.
     */
    private static boolean consultationActive;

    private SkuDownloader(Activity activity) {
        this(activity, Collections.<String>emptyList());
    }

    /**
     * Private, so only the nested downloaders below can create instances.
     */
    private SkuDownloader(Activity activity, List<String> pendingSkus) {
        this.activity = activity;
        this.pendingSkus.addAll(pendingSkus);
    }

    public ListenableFuture<Void> download(boolean showDialog) {
        return downloadSkus(showDialog, ConsultationModeUnit.DownloadCallback.DEFAULT);
    }

    /**
     * The dialog total is the pending count at this moment; SingleSkuDownloader fills its pending
     * set later and never calls this.
     */
    protected void showProgressDialog() {
        progressDialog = new ProgressDialog2(activity);
        progressDialog.setTotalCount(pendingSkus.size());
        progressDialog.show();
    }

    /**
     * Base path: asks the manager for all pending ids in one call; subclasses override this to
     * build a different result stream.
     */
    public ListenableFuture<Void> downloadSkus(boolean showDialog, final ConsultationModeUnit.DownloadCallback callback) {
        if (showDialog) {
            showProgressDialog();
        }

        Observable<SkuResult<String>> observable = SkuManager2.getInstance().download(pendingSkus);
        subscribeDownload(observable, callback);
        return resultFuture;
    }

    /**
     * Each result is counted as it arrives; toList then waits for the whole stream before judging
     * success, so a single failure fails the whole download only after every item has been tried.
     */
    void subscribeDownload(Observable<SkuResult<String>> observable, final ConsultationModeUnit.DownloadCallback callback) {
        observable.observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<SkuResult<String>>() {
            @Override
            public void accept(SkuResult<String> skuResult) throws Exception {
                callback.onProgress();
                completedCount++;
                if (null != progressDialog) {
                    progressDialog.setDoneCount(completedCount);
                }
            }
        }).toList().map(new Function<List<SkuResult<String>>, Collection<String>>() {
            @Override
            public Collection<String> apply(final List<SkuResult<String>> results) throws Exception {
                final Collection<String> successful = new ArrayList<>();
                for (SkuResult<String> result : results) {
                    if (result.isPresent()) {
                        successful.add(result.get());
                    } else {
                        Log.d("SkuDownloader", "download sku failed", result.getError());
                        ConsultationLogger.logInfoWithError("SkuDownloader", "download sku failed", result.getError());
                    }
                }

                // Example: pending {a, b, c} with results a ok, b ok, c failed gives 2 successes
                // against 3 pending, so c goes into failedSkus and the DownloadFailedException
                // skips the logo step and reaches the error consumer.
                if (successful.size() != pendingSkus.size()) {
                    failedSkus.addAll(Collections2.filter(pendingSkus, new Predicate<String>() {
                        @Override
                        public boolean apply(String skuId) {
                            return !successful.contains(skuId);
                        }
                    }));
                    throw new YMKNetworkAPI.DownloadFailedException();
                }

                return successful;
            }
        }).flatMap(new Function<Collection<String>, SingleSource<Collection<String>>>() {
            @Override
            public SingleSource<Collection<String>> apply(final Collection<String> successful) throws Exception {
                ConsultationLogger.logInfo("SkuDownloader", "download sku success");
                // completely success. download series logo
                Collection<SkuMetadata> skuMetadataCollection = new ArrayList<>();
                for (String sku : successful) {
                    skuMetadataCollection.add(SkuManager.getInstance().getMetadata(sku, SkuUnit2.isWhiteListed(sku)));
                }

                // Consultation mode fetches customer logos, otherwise series logos; andThen emits
                // the successful ids only after that download completes, so a logo error also
                // fails resultFuture.
                Single<Collection<String>> logoSingle =
                        (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled()? ConsultationCustomerLogoUnit.downloadSkuLogos(skuMetadataCollection) : ProductItemInfoUnit.downloadSeriesLogos(skuMetadataCollection))
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        Log.d("SkuDownloader", "finished download sku series logo");
                                        ConsultationLogger.logInfo("SkuDownloader", "finished download sku series logo");
                                    }
                                }).doOnError(new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        ConsultationLogger.logInfoWithError("SkuDownloader", "failed download sku series logo", throwable);
                                    }
                                }).andThen(Single.fromCallable(new Callable<Collection<String>>() {
                                    @Override
                                    public Collection<String> call() throws Exception {
                                        return successful;
                                    }
                                }));

                return logoSingle;
            }
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                callback.onFinish();
                if (null != progressDialog && progressDialog.isShowing() && HangupFilters.forActivity(activity).pass()) {
                    progressDialog.dismiss();
                }
            }
        }).subscribe(new Consumer<Collection<String>>() {
            @Override
            public void accept(Collection<String> skus) throws Exception {
                ConsultationLogger.logInfo("SkuDownloader", "download sku and logo finish");
                resultFuture.set(null);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                ConsultationLogger.logInfoWithError("SkuDownloader", "download sku and logo failed", throwable);
                resultFuture.setException(throwable);
            }
        });
    }

    /**
     * Passing 0 as the default makes unmatched errors map to the network message.
     */
    public static int getErrorMessageRes(Throwable t) {
        return getErrorMessageRes(t, 0);
    }

    /**
     * The three template exception types map to fixed messages; any other Throwable, including a
     * DownloadFailedException, gets defaultRes, or the network-unavailable message when defaultRes
     * is 0. Example: an IOException with defaultRes 0 yields network_not_available.
     */
    public static int getErrorMessageRes(Throwable t, int defaultRes) {
        if (t instanceof YMKNetworkAPI.TemplateNotFoundException) {
            return R.string.common_error_item_does_not_exist;
        }

        if (t instanceof YMKNetworkAPI.TemplateNotSupportException) {
            return R.string.Message_Dialog_update_app_to_try;
        }

        if (t instanceof YMKNetworkAPI.TemplateOutOfDateException) {
            return R.string.Message_Dialog_link_out_of_date;
        }

        if (defaultRes == 0) {
            return R.string.network_not_available;
        }

        return defaultRes;
    }

    /**
     * True when either the color-picker or the SKU-tag preference mode is on; isConsultationActive
     * returns this cached value, not a fresh read.
     */
    public static void updateConsultationState() {
        if (QuickLaunchPreferenceHelper.isColorPickerMode() || QuickLaunchPreferenceHelper.isSkuTagMode()) {
            consultationActive = true;
        } else {
            consultationActive = false;
        }
    }

    public static boolean isConsultationActive() {
        return consultationActive;
    }

    /**
     * Downloads a fixed set of ids by id at high priority, split into separate requests. Its
     * static members hold the process-wide SKU-tag mode and its config.
     */
    public static class BatchSkuDownloader extends SkuDownloader {
        private static volatile boolean active;

        private static SkuConfig config = SkuConfig.defaultConfig;

        public BatchSkuDownloader(Activity activity, Collection<String> skuIds) {
            // Copied on construction, so later changes to the caller's collection do not affect
            // this download.
            super(activity, ImmutableList.copyOf(skuIds));
        }

        @Override
        public ListenableFuture<Void> downloadSkus(boolean showDialog, ConsultationModeUnit.DownloadCallback callback) {
            if (showDialog) {
                showProgressDialog();
            }
            ImmutableList<String> skuList = ImmutableList.copyOf(pendingSkus);
            // requests are sent in chunks of 30 ids
            Observable<SkuResult<String>> resultObservable = Observable.fromIterable(Lists.partition(skuList, 30)).flatMap(new Function<List<String>, ObservableSource<SkuResult<String>>>() {
                @Override
                public ObservableSource<SkuResult<String>> apply(List<String> skuIds) throws Exception {
                    return downloadBatch(skuIds);
                }
            });
            subscribeDownload(resultObservable, callback);
            return resultFuture;
        }

        private static ObservableSource<SkuResult<String>> downloadBatch(List<String> skuIds) throws Exception {
            return SkuManager2.getInstance().downloadIds(skuIds,
                    new SkuRequestBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH).setDownloadById(true).build());
        }

        /**
         * Nothing happens until the Completable is subscribed; applyConfig then runs on the IO
         * scheduler.
         */
        public static io.reactivex.Completable activateConfig(final SkuConfig config) {
            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    applyConfig(config);
                }
            }).subscribeOn(Schedulers.io());
        }

        /**
         * clearConfig runs first so the previous tag's stored looks and flags are removed before
         * the new tag is written. The network cache clear is started and its result ignored, while
         * the network and database clear below runs in this thread.
         */
        private static void applyConfig(SkuConfig config) {
            clearConfig();

            QuickLaunchPreferenceHelper.setSkuTagMode(true);
            QuickLaunchPreferenceHelper.setSkuTag(config.tag);

            active = true;
            BatchSkuDownloader.config = config;

            FutureUtils.attach(YMKNetworkAPI.clearCache(), new DefaultFutureCallback<>());
            CacheCleaner.clearNetworkAndDatabase();
        }

        public static boolean isActive() {
            return active;
        }

        /**
         * Acts only when the SKU-tag preference is on, so calling it when the mode is off leaves
         * config and active untouched. Stored looks for the old tag are removed before the tag is
         * blanked, since the tag is the key for that removal.
         */
        public static void clearConfig() {
            if (QuickLaunchPreferenceHelper.isSkuTagMode()) {
                String tag = QuickLaunchPreferenceHelper.getSkuTag();

                if (!TextUtils.isEmpty(tag)) {
                    LookEffectStore.removeByTag(Objects.requireNonNull(YmkDatabase.getWritableDb()), tag);
                }

                CacheCleaner.clearNetworkAndDatabase();
                config = SkuConfig.defaultConfig;
                active = false;
                QuickLaunchPreferenceHelper.setSkuTag("");
                QuickLaunchPreferenceHelper.setSkuTagMode(false);
            }
        }

        public static SkuConfig getConfig() {
            return config;
        }

        /**
         * An immutable set of language, region and tag; the default has all three empty.
         */
        public static class SkuConfig {
            static final SkuConfig defaultConfig = new SkuConfigBuilder().build();

            final public String language;
            final public String region;
            final public String tag;

            public SkuConfig(SkuConfigBuilder builder) {
                this.language = builder.language;
                this.region = builder.region;
                this.tag = builder.tag;
            }

            public static class SkuConfigBuilder {
                String language = "";
                String region = "";
                String tag = "";

                public SkuConfigBuilder setLanguage(String language) {
                    this.language = language;
                    return this;
                }

                public SkuConfigBuilder setRegion(String region) {
                    this.region = region;
                    return this;
                }

                public SkuConfigBuilder setTag(String tag) {
                    this.tag = tag;
                    return this;
                }

                public SkuConfig build() {
                    return new SkuConfig(this);
                }
            }
        }
    }

    /**
     * Downloads the given ids by id at high priority in a single request. Its static members hold
     * the process-wide color-picker mode and its config, read through the static getters.
     */
    public static final class ColorPickerSkuDownloader extends SkuDownloader {
        private static volatile boolean active;

        private static ColorPickerConfig config = ColorPickerConfig.defaultConfig;

        public ColorPickerSkuDownloader(Activity activity, List<String> skuIds) {
            super(activity, skuIds);
        }

        @Override
        public ListenableFuture<Void> downloadSkus(boolean showDialog, final ConsultationModeUnit.DownloadCallback callback) {
            if (showDialog) {
                showProgressDialog();
            }
            Observable<SkuResult<String>> resultObservable = SkuManager2.getInstance().downloadIds(pendingSkus,
                    new SkuRequestBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH).setDownloadById(true).build());
            subscribeDownload(resultObservable, callback);
            return resultFuture;
        }

        public static io.reactivex.Completable activateConfig(final ColorPickerConfig config) {
            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    applyConfig(config);
                }
            }).subscribeOn(Schedulers.io());
        }

        /**
         * Clears any earlier color-picker state first, then turns the mode on and default SKU mode
         * off; photos are cleared again after the caches.
         */
        private static void applyConfig(ColorPickerConfig config) {
            clearConfig();

            QuickLaunchPreferenceHelper.setColorPickerMode(true);
            QuickLaunchPreferenceHelper.setDefaultSkuMode(false);

            active = true;
            ColorPickerSkuDownloader.config = config;

            FutureUtils.attach(YMKNetworkAPI.clearCache(), new DefaultFutureCallback<>());
            CacheCleaner.clearNetworkAndDatabase();
            PhotoChooser.clearPhotos();
        }

        public static boolean isActive() {
            return active;
        }

        /**
         * Acts only when the color-picker preference is on; it undoes applyConfig by restoring
         * default SKU mode and emptying palette presets, the color cache, network and database
         * caches and chosen photos.
         */
        public static void clearConfig() {
            if (QuickLaunchPreferenceHelper.isColorPickerMode()) {
                active = false;
                config = ColorPickerConfig.defaultConfig;

                QuickLaunchPreferenceHelper.setColorPickerMode(false);
                QuickLaunchPreferenceHelper.setDefaultSkuMode(true);
                PalettePresetHolder.getInstance().clear();
                ColorCache.getInstance().clear();
                CacheCleaner.clearNetworkAndDatabase();
                PhotoChooser.clearPhotos();
            }
        }

        public static ConsoleEnv getConsoleEnv() {
            return config.env;
        }

        public static List<String> getSkuIds() {
            return config.skuIds;
        }

        public static List<String> getExcludedSkus() {
            return config.excludedSkus;
        }

        public static String getTag() {
            return config.tag;
        }

        public static boolean isIgnoreStatus() {
            return config.ignoreStatus;
        }

        /**
         * The default config has an empty tag, so this is false until a config with a tag is
         * activated.
         */
        public static boolean hasTag() {
            return !TextUtils.isEmpty(config.tag);
        }

        public static class ColorPickerConfig {
            static final ColorPickerConfig defaultConfig = new ColorPickerConfigBuilder().build();

            final ConsoleEnv env;
            final List<String> skuIds;
            final String tag;
            final boolean ignoreStatus;
            final List<String> excludedSkus;

            /**
             * skuIds is copied into an immutable list, so later edits to the builder's list do not
             * leak in; a null or empty excluded list becomes an empty list.
             */
            public ColorPickerConfig(ColorPickerConfigBuilder builder) {
                this.env = builder.env;
                this.skuIds = ImmutableList.copyOf(builder.skuIds);
                this.tag = builder.tag;;
                this.ignoreStatus = builder.ignoreStatus;
                if (CollectionUtils.isEmpty(builder.excludedSkus)) {
                    this.excludedSkus = Collections.emptyList();
                } else {
                    this.excludedSkus = ImmutableList.copyOf(builder.excludedSkus);
                }
            }

            public static class ColorPickerConfigBuilder {
                ConsoleEnv env = ConsoleEnv.NONE;
                List<String> skuIds = Collections.emptyList();
                String tag = "";
                boolean ignoreStatus;
                List<String> excludedSkus = Collections.emptyList();

                public ColorPickerConfigBuilder setEnv(ConsoleEnv env) {
                    this.env = env;
                    return this;
                }

                public ColorPickerConfigBuilder setSkuIds(List<String> skuIds) {
                    this.skuIds = skuIds;
                    return this;
                }

                public ColorPickerConfigBuilder setTag(String tag) {
                    this.tag = tag;
                    return this;
                }

                public ColorPickerConfigBuilder setIgnoreStatus(boolean ignoreStatus) {
                    this.ignoreStatus = ignoreStatus;
                    return this;
                }

                public ColorPickerConfigBuilder setExcludedSkus(List<String> excludedSkus) {
                    this.excludedSkus = excludedSkus;
                    return this;
                }

                public ColorPickerConfig build() {
                    return new ColorPickerConfig(this);
                }
            }
        }
    }

    /**
     * Downloads items from metadata in a chosen language. It starts with no pending ids and fills
     * them from the metadata before the download, so the success check in subscribeDownload counts
     * the right total.
     */
    public static class SingleSkuDownloader extends SkuDownloader {
        private final String language;
        private final Collection<SkuMetadata> skus;

        public SingleSkuDownloader(Activity activity, String language, Collection<SkuMetadata> skus) {
            super(activity);
            this.language = language;
            this.skus = skus;
        }

        /**
         * showDialog is not used here, so progressDialog stays null and progress updates skip the
         * dialog. The metadata step runs on the calling thread; the download itself starts on the
         * main thread.
         */
        @Override
        public ListenableFuture<Void> downloadSkus(boolean showDialog, final ConsultationModeUnit.DownloadCallback callback) {
            final DebugTrace.TraceSection traceSection = DebugTrace.begin("SkuDownloader","downloadSku with language " + language);
            ConsultationLogger.logInfo("SkuDownloader", "downloadSku with language " + language);

            Single.just(skus).map(new Function<Collection<SkuMetadata>, Collection<SkuMetadata>>() {
                @Override
                public Collection<SkuMetadata> apply(Collection<SkuMetadata> skuMetadata) throws Exception {
                    return add(skuMetadata);
                }
            }).observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    traceSection.close();
                }
            })
            .subscribe(new Consumer<Collection<SkuMetadata>>() {
                @Override
                public void accept(Collection<SkuMetadata> skuMetadata) throws Exception {
                    downloadSkuCollection(callback, skuMetadata);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    resultFuture.setException(throwable);
                }
            });
            return resultFuture;
        }

        private void downloadSkuCollection(final ConsultationModeUnit.DownloadCallback callback, Collection<SkuMetadata> skus) throws Exception {
            // Item status is ignored only in consultation mode, against the test server, and while
            // consultation is not yet activated; all three must hold.
            boolean ignoreStatus = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled() && YMKNetworkAPI.isTestServer() && !ConsultationModeUnit.isActivated();
            ConsultationLogger.logInfo("SkuDownloader", "start download sku, ignoreStatus=" + ignoreStatus + ", consultation enable=" + QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled() + ", isTestServer=" + YMKNetworkAPI.isTestServer() + ", isActivate=" + ConsultationModeUnit.isActivated());
            // Uses low priority, unlike the by-id downloaders, and passes the language this
            // downloader was built with.
            rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuConfig requestConfig =  new SkuRequestBuilder()
                    .setPriority(NetworkTaskManager.TaskPriority.LOW)
                    .setIgnoreStatus(ignoreStatus)
                    .setLanguage(language)
                    .build();
            Observable<SkuResult<String>> observable = SkuManager2.getInstance().downloadMetadata(skus, requestConfig, true);
            subscribeDownload(observable, callback);
        }

        /**
         * Collections2.transform is a lazy view of the guids; addAll copies them into the pending
         * set, where duplicate guids count once.
         */
        private Collection<SkuMetadata> add(Collection<SkuMetadata> collection) throws Exception {
            Collection<String> transform = Collections2.transform(collection, SkuMetadata::getSkuGuid);
            pendingSkus.addAll(transform);
            return collection;
        }
    }
}
