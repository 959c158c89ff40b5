/*
 * Downloads makeup templates and the files they refer to, unzips them into per-item folders,
 * parses them and can record them in the local database. Callers either resolve a download URI
 * from a guid or group guid, prefetch missing pattern and palette resources for an effect, or
 * build downloads through two builders. MakeupDownloadBuilder creates and starts a
 * MakeupDownloadTask, or a MultiItemDownloadTask when the metadata has sub-items or a fun-filter
 * guid. DownloadParamsBuilder creates a TemplateDownloader that looks up metadata, reuses any
 * download already registered under the same key, and reports the first finished guid. Database
 * writes for downloads it creates are deferred as StartAction objects and run once the pipeline
 * reaches onTemplateReady. Every task built through MakeupDownloadBuilder also publishes its
 * result into one shared stream read through getResultStream.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.json.JsonUtils;
import com.pf.common.json.TypeMarker;
import com.pf.common.network.BaseDownload;
import com.pf.common.network.Download;
import com.pf.common.network.DownloadCallback;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadUnitHolder;
import com.pf.common.network.Downloads;
import com.pf.common.network.MultipartDownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.Pair2;
import com.pf.common.network.ProgressListener;
import com.pf.common.base.Preconditions2;
import com.pf.common.rx.Singles;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.LookInfo.FavoriteLook;
import com.pf.ymk.template.LookTemplate;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.TransactionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.ItemRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.ItemRecordDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite.LookEffectStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.unzipped.UnzippedTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkLimits;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download.DownloadListeners;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemMapResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuConfig;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.FileDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi.FetchResults;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi.FetchMakeupByGuids;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi.FetchMakeupEntries;

public final class DownloadMakeupHelper {

    /**
     * Single worker thread shared by the static helpers; queued work runs one item at a time in
     * submission order, and the queue is unbounded.
     */
    private static final Executor executor;

    /**
     * Rx view of the same executor, so work subscribed on it shares the single named thread.
     */
    private static final Scheduler scheduler;

    /**
     * One relay for the whole process; MakeupDownloadBuilder.build registers every task it creates
     * here.
     */
    private static final ResultRelay resultRelay;

    static {
        // Core and maximum size are both 1, so the one-minute keep-alive only matters together
        // with allowCoreThreadTimeOut below.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                1,
                1,
                1L,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(),
                NamedThreadFactory.withName("DownloadMakeupHelper"));
        // Lets the single core thread exit after one idle minute; without this the core thread
        // would stay alive forever even with the keep-alive set.
        threadPool.allowCoreThreadTimeOut(true);
        executor = threadPool;
        // The executor field is assigned on the previous line, so the scheduler wraps the finished
        // pool rather than a null field.
        scheduler = Schedulers.from(DownloadMakeupHelper.executor);
        resultRelay = new ResultRelay();
    }

    /**
     * Bridges the FetchMakeupByGuids request into a Guava future for one guid. An empty response
     * fails with TemplateNotFoundException, any item with status "2" fails with
     * TemplateVersionTooLowException, items with status "1" are collected and reported together as
     * not found, and otherwise the future gets the first item's download URI.
     */
    public static ListenableFuture<URI> getDownloadUriByGuid(final String makeupGuid) {
        final SettableFuture<URI> future = SettableFuture.create();
        List<String> guids = Lists.newArrayList(makeupGuid);
        new FetchMakeupByGuids(guids)
                .toObservable()
                .map(new io.reactivex.functions.Function<List<MakeupItemMetadata>, URI>() {
                    @Override
                    public URI apply(List<MakeupItemMetadata> makeup) throws Exception {
                        if (makeup.size() <= 0) {
                            throw new YMKNetworkAPI.TemplateNotFoundException("getMakeupDownloadURIByGuid response size is zero");
                        }

                        // Every status "1" item is gathered before failing, so the exception
                        // message lists all missing guids, for example "[A, C]" when items A and C
                        // both carry status "1".
                        List<String> missedGuids = new LinkedList<>();
                        for (MakeupItemMetadata item : makeup) {
                            switch (item.getStatus()) {
                                case "1":
                                    missedGuids.add(item.getGuid());
                                    break;
                                case "2":
                                    // Throws at the first status "2" item, so a version error wins
                                    // over any status "1" items because the missing list is only
                                    // checked after the loop.
                                    throw new YMKNetworkAPI.TemplateVersionTooLowException();
                            }
                        }

                        if (!missedGuids.isEmpty()) {
                            throw new YMKNetworkAPI.TemplateNotFoundException(missedGuids.toString());
                        } else {
                            // Only the first item's URI is used even when the response holds
                            // several items; the URI is rebuilt from its string form.
                            return URI.create(makeup.get(0).getDownloadUri().toString());
                        }

                    }
                })
                .subscribe(new Consumer<URI>() {
                    @Override
                    public void accept(URI downloadUri) throws Exception {
                        // The subscription's Disposable is not kept; the returned future is
                        // completed only from these two consumers.
                        future.set(downloadUri);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        future.setException(throwable);
                    }
                });

        return future;
    }

    /**
     * Resolves the download URI of a group through FetchResults; mapping runs on the computation
     * scheduler, an empty item list fails the future with IllegalArgumentException, and otherwise
     * the first item's url is returned.
     */
    public static ListenableFuture<URI> getDownloadUriByGroup(String groupGuid) {
        final SettableFuture<URI> future = SettableFuture.create();
        new FetchResults(Lists.newArrayList(groupGuid))
                .toObservable()
                .observeOn(Schedulers.computation())
                .map(new io.reactivex.functions.Function<ItemMapResponse, URI>() {
                    @Override
                    public URI apply(ItemMapResponse resultResponse) throws Exception {
                        if (resultResponse.getItems().isEmpty()) {
                            throw new IllegalArgumentException("download item is empty");
                        }
                        return resultResponse.getItems().get(0).url;
                    }
                })
                .subscribe(new Consumer<URI>() {
                    @Override
                    public void accept(URI downloadUri) throws Exception {
                        future.set(downloadUri);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        future.setException(throwable);
                    }
                });

        return future;
    }

    /**
     * Makes sure the pattern and palette templates referenced by an effect are present before the
     * effect is used. Without network the input is returned at once. Otherwise missing guids are
     * collected on the helper's thread and downloaded together; the returned future always
     * completes with the same args, whether the download succeeds or fails, so callers only learn
     * that the attempt has ended.
     */
    public static ListenableFuture<YMKPrimitiveData.PrimitiveResult> prefetchEffectResources(final YMKPrimitiveData.PrimitiveResult args) {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return Futures.immediateFuture(args);
        }
        final SettableFuture<YMKPrimitiveData.PrimitiveResult> future = SettableFuture.create();
        // subscribeOn(scheduler) puts both the guid collection and the setup of the downloads on
        // the single helper thread, so concurrent prefetch calls are collected one after another.
        Single.fromCallable((Callable<Collection>) () -> collectEffectUrls(args))
                .subscribeOn(scheduler)
                .flatMap(DownloadMakeupHelper::downloadAll)
                .subscribe(status -> setFutureResult(future, args, (String) status),
                        error -> setFutureError(future, args, (Throwable) error));

        return future;
    }

    /**
     * Returns the guids, not URLs, of effect parts that are not available locally: the primary
     * guid is checked against pattern availability and the secondary guid against palette
     * availability. Null effects and empty guids are skipped, and duplicates are kept, so two
     * effects sharing a missing palette add its guid twice.
     */
    private static Collection collectEffectUrls(YMKPrimitiveData.PrimitiveResult arguments) throws Exception {
        List<YMKPrimitiveData.Effect> effects = PanelDataCenter.getEffects(arguments);
        Collection<String> badUrls = new ArrayList<String>();
        for (YMKPrimitiveData.Effect effect : effects) {
            if (effect == null) {
                continue;
            }

            if (!TextUtils.isEmpty(effect.getPrimaryGuid()) && !PanelDataCenter.isPatternAvailable(effect.getPrimaryGuid())) {
                badUrls.add(effect.getPrimaryGuid());
            }

            if (!TextUtils.isEmpty(effect.getSecondaryGuid()) && !PanelDataCenter.isPaletteAvailable(effect.getSecondaryGuid())) {
                badUrls.add(effect.getSecondaryGuid());
            }
        }

        return badUrls;
    }

    /**
     * An empty collection short-circuits to a successful "" so no network request is made.
     * Otherwise all guids go into one TemplateDownloader whose minimum version equals the current
     * template version, so the version check always passes; inner files are not checked and the
     * downloader is not marked to start immediately.
     */
    private static SingleSource downloadAll(Collection urls) throws Exception {
        if (urls.isEmpty()) {
            return Single.just("");
        }
        return DownloadParamsBuilder.forGuids(Lists.newArrayList(urls))
        .setMinVersion(TemplateUtils.TEMPLATE_VERSION)
                .build()
                .downloadTemplate(false);
    }

    /**
     * The download status string is ignored; only the original args are delivered.
     */
    private static void setFutureResult(SettableFuture<YMKPrimitiveData.PrimitiveResult> future, YMKPrimitiveData.PrimitiveResult result, String status) throws Exception {
        future.set(result);
    }

    /**
     * The error is dropped and the future still completes with the original args, so prefetch
     * failures never reach the caller.
     */
    private static void setFutureError(SettableFuture<YMKPrimitiveData.PrimitiveResult> future, YMKPrimitiveData.PrimitiveResult result, Throwable error) throws Exception {
        future.set(result);
    }

    /**
     * Picks the task type from the builder's metadata: no metadata, or metadata with neither
     * sub-items nor a fun-filter guid, gives a single MakeupDownloadTask; for example metadata
     * with two sub-items gives a MultiItemDownloadTask covering three downloads.
     */
    private static MakeupDownloadTask createTask(MakeupDownloadBuilder builder) {
        if (builder.metadata == null) {
            return new MakeupDownloadTask(builder);
        } else if (CollectionUtils.isEmpty(builder.metadata.getSubItems())
                && TextUtils.isEmpty(builder.metadata.getFunFilterGuid())) {
            return new MakeupDownloadTask(builder);
        } else {
            return new MultiItemDownloadTask(builder);
        }
    }

    /**
     * Mutable builder whose fields the task constructors read directly. Either a URI or non-empty
     * metadata must be given, otherwise resolveUri throws IllegalArgumentException while build()
     * constructs the task. build() starts the download at once, so each call creates and starts a
     * new task.
     */
    public static final class MakeupDownloadBuilder {

        /**
         * When true, build() registers the task with DownloadUnitHolder under downloadKey.
         */
        private boolean started;
        /**
         * Defaults to EMPTY, which the isNullOrEmpty checks treat as no metadata, so no item
         * record and no metadata files are written.
         */
        private MakeupItemMetadata metadata = MakeupItemMetadata.EMPTY;
        private MultipartDownloadTask.DownloadKey2 downloadKey = DownloadKey.NULL_KEY;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private DownloadCallback callback = DownloadListeners.NO_OP_LISTENER;
        /**
         * Copied into the task's categoryId, which becomes the CategoryType of the inserted
         * ItemRecord and the content of the makeup_category_id file.
         */
        private long startTime;
        private URI uri;
        private File targetDir;
        /**
         * Passed to MultipartDownloadTask.Builder.setThreadCount in getDownloadFile.
         */
        private int retryCount;
        private boolean includeHidden;
        private boolean checkInnerFiles;
        /**
         * Passed through to TemplateUtils.parse.
         */
        private String filterGuid;
        /**
         * When true the task persists itself as soon as parsing and inner downloads finish; when
         * false persistence waits for an explicit persist() call, for example from a
         * TaskPersister.
         */
        private boolean insertIntoDb = true;
        /**
         * Used only when metadata is empty: insertMakeupRecord writes it as the fun-filter guid of
         * the template's single look.
         */
        private String guid;
        /**
         * Passed to TemplateUtils.parse together with filterGuid.
         */
        private List<String> extraGuids;
        private ParsingListener listener = ParsingListener.NO_OP;
        private YMKPrimitiveData.SourceType sourceType = YMKPrimitiveData.SourceType.DOWNLOAD;

        /**
         * Fills metadata, uses the metadata's file size (cast to int) as retryCount, and targets
         * the makeup folder derived from that metadata.
         */
        public static MakeupDownloadBuilder forMetadata(final MakeupItemMetadata metadata) {
            return new MakeupDownloadBuilder()
                    .setMetadata(metadata)
                    .setRetryCount((int) metadata.getFileSize())
                    .setTargetDir(new File(DownloadFolderHelper.getMakeupFolder(metadata)));
        }

        public MakeupDownloadBuilder setMetadata(final MakeupItemMetadata metadata) {
            // Null is rejected here, so metadata is null only if the EMPTY default itself is null.
            this.metadata = Preconditions2.checkNotNull(metadata, "metadata can't be null");
            return this;
        }

        public MakeupDownloadBuilder setUri(final URI uri) {
            this.uri = Preconditions2.checkNotNull(uri);
            return this;
        }

        public MakeupDownloadBuilder setStartTime(final long startTime) {
            this.startTime = startTime;
            return this;
        }

        public MakeupDownloadBuilder setPriority(final NetworkTaskManager.TaskPriority priority) {
            this.priority = Preconditions2.checkNotNull(priority, "priority can't be null");
            return this;
        }

        public MakeupDownloadBuilder setKey(MultipartDownloadTask.DownloadKey2 key) {
            this.downloadKey = Preconditions2.checkNotNull(key, "key can't be null");
            return this;
        }

        public MakeupDownloadBuilder markStarted() {
            this.started = true;
            return this;
        }

        /**
         * Stored without a null check; the task passes it to the multipart download and calls
         * onCancel on it after persisting.
         */
        public MakeupDownloadBuilder setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public MakeupDownloadBuilder setTargetDir(final File targetDir) {
            this.targetDir = Preconditions2.checkNotNull(targetDir);
            return this;
        }

        public MakeupDownloadBuilder setRetryCount(final int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public MakeupDownloadBuilder setIncludeHidden(final boolean includeHidden) {
            this.includeHidden = includeHidden;
            return this;
        }

        public MakeupDownloadBuilder setCheckInnerFiles(final boolean checkInnerFiles) {
            this.checkInnerFiles = checkInnerFiles;
            return this;
        }

        public MakeupDownloadBuilder setFilterGuid(final String filterGuid) {
            this.filterGuid = filterGuid;
            return this;
        }

        public MakeupDownloadBuilder setInsertIntoDb(final boolean insertIntoDb) {
            this.insertIntoDb = insertIntoDb;
            return this;
        }

        public MakeupDownloadBuilder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public MakeupDownloadBuilder setListener(ParsingListener listener) {
            this.listener = listener;
            return this;
        }

        public MakeupDownloadBuilder setExtraGuids(List<String> extraGuids) {
            this.extraGuids = extraGuids;
            return this;
        }

        public MakeupDownloadBuilder setSourceType(YMKPrimitiveData.SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        /**
         * Order matters: the task must exist before it can be registered, and startTask enqueues
         * the network download before the optional DownloadUnitHolder registration and before the
         * relay subscription, so the returned Download is already running.
         */
        public Download build() {
            MakeupDownloadTask task = createTask(this);
            task.startTask(NetworkTaskManagerProvider.getInstance());
            if (this.started) {
                DownloadUnitHolder.INSTANCE.start(downloadKey, task);
            }
            resultRelay.subscribeResults(task);
            return task;
        }

    }

    /**
     * Collects the parameters of a TemplateDownloader. Guids are checked only when
     * downloadTemplate runs; when a URL is set, the first guid is used only as the download key
     * and folder name instead of being looked up.
     */
    public static final class DownloadParamsBuilder {

        private List<String> guids;
        private String url;
        /**
         * Defaults to the current template version, so the version check in downloadTemplate
         * passes unless a caller raises it above TEMPLATE_VERSION.
         */
        private float minVersion = TemplateUtils.TEMPLATE_VERSION;
        private boolean saveToPanel;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private String groupGuid;
        private boolean includeHidden;
        private YMKPrimitiveData.SourceType sourceType = YMKPrimitiveData.SourceType.DOWNLOAD;
        /**
         * Used only by the URL path, where it observes the single download's progress pairs.
         */
        private Consumer<Pair2.ProgressPair> resultConsumer;
        private ParsingListener parsingListener = ParsingListener.NO_OP;

        public static DownloadParamsBuilder forGuids(List<String> guids) {
            return new DownloadParamsBuilder().setGuids(guids);
        }

        /**
         * Wraps the guid in a fixed-size one-element list, which downloadFromUrl reads as
         * guids.get(0).
         */
        public static DownloadParamsBuilder forUrlAndGuid(String url, String guid) {
            return new DownloadParamsBuilder().setUrl(url).setGuids(Arrays.asList(guid));
        }

        public DownloadParamsBuilder setGuids(List<String> guids) {
            this.guids = Preconditions2.checkNotNull(guids);
            return this;
        }

        public DownloadParamsBuilder setUrl(String url) {
            this.url = Preconditions2.checkNotNull(url);
            return this;
        }

        public DownloadParamsBuilder setMinVersion(float minVersion) {
            this.minVersion = minVersion;
            return this;
        }

        public DownloadParamsBuilder setSaveToPanel(boolean saveToPanel) {
            this.saveToPanel = saveToPanel;
            return this;
        }

        public DownloadParamsBuilder setGroupGuid(String groupGuid) {
            this.groupGuid = groupGuid;
            return this;
        }

        public DownloadParamsBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadParamsBuilder setSourceType(YMKPrimitiveData.SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public DownloadParamsBuilder setResultConsumer(Consumer<Pair2.ProgressPair> resultConsumer) {
            this.resultConsumer = resultConsumer;
            return this;
        }

        public DownloadParamsBuilder setParsingListener(ParsingListener parsingListener) {
            this.parsingListener = parsingListener;
            return this;
        }

        public TemplateDownloader build() {
            return new TemplateDownloader(this);
        }
    }

    /**
     * One download request: it starts or reuses the downloads for its guids and optional group,
     * remembers them in tasks for awaitTasks, and keeps the database actions of downloads it
     * created in callbacks until onTemplateReady runs them. Flags such as startImmediately are
     * read when downloads are created, so start() must come before downloadTemplate.
     */
    public static final class TemplateDownloader {
        private final List<String> guids;
        private final String downloadUrl;
        private final float minVersion;
        private final boolean saveToPanel;
        private final String groupGuid;
        private final boolean includeHidden;
        private final NetworkTaskManager.TaskPriority priority;
        /**
         * A set, so a download reused from the registry for two guids is tracked once;
         * copy-on-write because awaitTasks iterates it while download setup may still add to it.
         */
        private final Collection<Download> tasks = new CopyOnWriteArraySet<>();
        /**
         * Deferred actions for downloads this instance created; reused downloads add none, so
         * their records are not written from here.
         */
        private final List<StartAction> callbacks = Lists.newArrayList();
        private YMKPrimitiveData.SourceType sourceType;
        /**
         * Set by start(); newly created tasks are then marked started and registered with
         * DownloadUnitHolder.
         */
        private boolean startImmediately;
        /**
         * Read and written only inside synchronized(this); once true, downloadGuidItems stops
         * creating downloads.
         */
        private boolean cancelled;
        private final Consumer<Pair2.ProgressPair> resultConsumer;
        private final ParsingListener parsingListener;

        private TemplateDownloader(DownloadParamsBuilder builder) {
            this.guids = builder.guids;
            this.downloadUrl = builder.url;
            this.minVersion = builder.minVersion;
            this.includeHidden = builder.includeHidden;
            this.saveToPanel = builder.saveToPanel;
            this.groupGuid = builder.groupGuid;
            this.priority = builder.priority;
            this.sourceType = builder.sourceType;
            this.resultConsumer = builder.resultConsumer;
            this.parsingListener = builder.parsingListener;
        }

        public TemplateDownloader start() {
            this.startImmediately = true;
            return this;
        }

        /**
         * Fails fast with IllegalArgumentException for empty guids and
         * TemplateVersionTooLowException when the minimum version is above TEMPLATE_VERSION. It
         * downloads either by metadata lookup or by URL, runs the group download in parallel, then
         * runs deferred actions, saves user-made templates and optionally saves the look to the
         * panel. For guids ["A"] with no group, the group side emits "" and the Single emits "A"
         * on the main thread once A finishes.
         */
        public Single<String> downloadTemplate(boolean checkInnerFiles) {
            if (CollectionUtils.isEmpty(this.guids)) {
                return Single.error(new IllegalArgumentException("guid is empty"));
            }

            if (TemplateUtils.TEMPLATE_VERSION < this.minVersion) {
                return Single.error(new YMKNetworkAPI.TemplateVersionTooLowException());
            }

            final Single<String> downloadGuids = Strings.isNullOrEmpty(this.downloadUrl)
                    ? downloadFromGuids(checkInnerFiles)
                    : downloadFromUrl(checkInnerFiles);

            // zip waits for both sides and fails if either fails; firstOf keeps the main guid and
            // drops the group result.
            return Single.zip(downloadGuids, downloadGroup(), TemplateDownloader::firstOf)
                    .map(this::onTemplateReady)
                    .flatMap((guid) -> onSavedToPanel(checkInnerFiles, guid))
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * The group download's result only gates completion; its value is never used.
         */
        private static String firstOf(String finished, String albumResult) throws Exception {
            return finished;
        }

        /**
         * Runs every deferred StartAction first, which writes database records for downloads this
         * instance created, then saves the template if the look is user-made. The guid passes
         * through unchanged.
         */
        private String onTemplateReady(String guid) throws Exception {
            for (StartAction callback : this.callbacks) {
                callback.execute();
            }
            if (PanelDataCenter.getLook(guid) == PanelDataCenter.LookType.USERMADE) {
                TemplateHelper.saveTemplate(guid);
            }
            return guid;
        }

        /**
         * Saves the look to the panel only when both checkInnerFiles and saveToPanel are set,
         * emitting the guid after that Completable finishes; otherwise the guid is emitted
         * directly.
         */
        private Single onSavedToPanel(boolean checkInnerFiles, String guid) throws Exception {
            if (checkInnerFiles && this.saveToPanel) {
                return PanelDataCenter.saveLookToPanel(guid).andThen(Single.just(guid));
            } else {
                return Single.just(guid);
            }
        }

        /**
         * Without a group guid, emits "" so the zip in downloadTemplate can complete; otherwise
         * fetches the group's entries and downloads the first one.
         */
        private Single<String> downloadGroup() {
            if (TextUtils.isEmpty(groupGuid)) {
                return Single.just("");
            } else {
                return fetchGroupItems()
                        .flatMap(this::downloadGroupItem);
            }
        }

        /**
         * Only the first entry is downloaded; an empty list makes get(0) throw, which flatMap
         * turns into an error that fails the whole downloadTemplate result.
         */
        private SingleSource downloadGroupItem(List<TemplateItem> items) throws Exception {
            return downloadTemplateItem(items.get(0));
        }

        /**
         * Reuses a download already registered under the item's guid; otherwise creates the item
         * folder and starts an unzipping download into it, queueing a DownloadedItemRecorder for
         * onTemplateReady. Any exception while setting up the request becomes an error Single
         * instead of escaping. The Single emits the item's guid.
         */
        private Single<String> downloadTemplateItem(TemplateItem item) {
            Download downloader = Downloads.getDownloader(DownloadKey.StringKey.of(item.getGuid()));
            if (downloader == null) {

                File dstDir = new File(DownloadFolderHelper.getTemplateItemFolder(item));
                dstDir.mkdirs();
                try {
                    downloader = new Downloads.RequestBuilder()
                            .setUri(item.getDownloadUri())
                            .setThreadCount((int) item.getFileSize())
                            .setDestinationDir(dstDir)
                            .setFile(DownloadFolderHelper.createTempDownloadFile(item.getDownloadUri()))
                            .setPriority(priority)
                            .setKey(DownloadKey.StringKey.of(item.getGuid()))
                            .setCallback(DownloadListeners.NO_OP_LISTENER)
                            .enableUnzip()
                            .start(NetworkTaskManagerProvider.getInstance());

                    // The recorder points at dstDir/guid, the path the database record will refer
                    // to.
                    File file = new File(dstDir.getAbsolutePath() + '/' + item.getGuid());
                    callbacks.add(new DownloadedItemRecorder(item, file));
                } catch (Throwable throwable) {
                    return Single.error(throwable);
                }
            }
            // Added whether created or reused, so awaitTasks can cancel it.
            tasks.add(downloader);
            return downloader.observe()
                    .map(result -> templateGuidOf(item, result));
        }

        private static String templateGuidOf(TemplateItem item, Pair2.FilePair result) throws Exception {
            return item.getGuid();
        }

        /**
         * Loads the group's template entries at the configured priority; without a group guid it
         * emits an empty list.
         */
        private Single<List<TemplateItem>> fetchGroupItems() {
            if (TextUtils.isEmpty(this.groupGuid)) {
                return Single.just(Collections.emptyList());
            } else {
                return new FetchMakeupEntries(Collections.singletonList(this.groupGuid))
                        .setPriority(priority)
                        .toObservable();
            }
        }

        /**
         * Downloads the given URL under the first guid as key and folder name, reusing an existing
         * download with that key. insertIntoDb is false so the record is written later by the
         * TaskPersister, and the group guid is passed as the task's guid, which insertMakeupRecord
         * uses because this task has no metadata. The Single emits the key string of the finished
         * download.
         */
        private Single<String> downloadFromUrl(boolean checkInnerFiles) {
            Download downloader = Downloads.getDownloader(DownloadKey.StringKey.of(guids.get(0)));
            if (downloader == null) {
                MakeupDownloadBuilder builder = new MakeupDownloadBuilder()
                        .setUri(URI.create(this.downloadUrl))
                        .setTargetDir(new File(DownloadFolderHelper.getDownloadFolder() + '/' + guids.get(0)))
                        .setPriority(priority)
                        .setKey(DownloadKey.StringKey.of(guids.get(0)))
                        .setIncludeHidden(includeHidden)
                        .setCheckInnerFiles(checkInnerFiles)
                        .setInsertIntoDb(false)
                        .setGuid(this.groupGuid)
                        .setSourceType(this.sourceType)
                        .setListener(parsingListener);
                if (this.startImmediately) {
                    builder.markStarted();
                }
                downloader = builder.build();
                // build() returns the task from createTask, which is always a MakeupDownloadTask
                // or subclass, so the cast holds.
                callbacks.add(new TaskPersister((MakeupDownloadTask) downloader));
            }
            tasks.add(downloader);
            return downloader
                    .observe(resultConsumer)
                    .observeOn(Schedulers.computation())
                    .map(TemplateDownloader::guidOf);
        }

        /**
         * The key must be a DownloadKey.StringKey; every key set in this class is one.
         */
        private static String guidOf(Pair2.FilePair result) throws Exception {
            return ((DownloadKey.StringKey) result.getKey()).getValue();
        }

        /**
         * Looks up metadata for all guids, validates it, starts one download per item, waits for
         * every download to settle and emits the first non-empty guid in list order.
         */
        private Single<String> downloadFromGuids(final boolean checkInnerFiles) {
            return new FetchMakeupByGuids(guids, includeHidden)
                    .setPriority(priority)
                    .toObservable()
                    .observeOn(Schedulers.computation())
                    .map(TemplateDownloader::checkGuidResults)
                    .map(r -> downloadGuidItems(checkInnerFiles, (List<MakeupItemMetadata>) r))
                    .flatMap(TemplateDownloader::firstNonEmptyAsync);
        }

        /**
         * An empty response fails with TemplateNotFoundException and any status "2" item fails
         * with TemplateVersionTooLowException; items with status "1" pass through here, unlike in
         * getDownloadUriByGuid.
         */
        private static List checkGuidResults(List<MakeupItemMetadata> metadata) throws Exception {
            if (metadata.size() <= 0) {
                throw new YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero");
            }

            for (MakeupItemMetadata item : metadata) {
                if ("2".equals(item.getStatus())) {
                    throw new YMKNetworkAPI.TemplateVersionTooLowException();
                }
            }
            return metadata;
        }

        /**
         * For each item, under the lock shared with awaitTasks, stops if cancelled, else reuses or
         * creates the download keyed by the item guid and tracks it. Downloads are observed
         * outside the lock. If cancellation happens midway, only items handled before it get
         * Singles, for example two of five.
         */
        private List downloadGuidItems(boolean checkInnerFiles, List<MakeupItemMetadata> items) throws Exception {
            List<Single<String>> results = new ArrayList<>();
            for (MakeupItemMetadata m : items) {
                Download downloader;
                // Holding this lock means a cancellation either happens before an item's download
                // is created, so the loop breaks, or after it was added to tasks, so awaitTasks
                // sees and cancels it.
                synchronized (this) {
                    if (cancelled) {
                        break;
                    }
                    downloader = Downloads.getDownloader(DownloadKey.StringKey.of(m.getItemGuid()));
                    if (downloader == null) {
                        MakeupDownloadBuilder builder = MakeupDownloadBuilder.forMetadata(m)
                                .setPriority(priority)
                                .setKey(DownloadKey.StringKey.of(m.getItemGuid()))
                                .setCheckInnerFiles(checkInnerFiles)
                                .setIncludeHidden(includeHidden)
                                .setInsertIntoDb(false)
                                .setSourceType(sourceType);
                        if (startImmediately) {
                            builder.markStarted();
                        }
                        downloader = builder.build();
                        callbacks.add(new TaskPersister((MakeupDownloadTask) downloader));
                    }
                    tasks.add(downloader);
                }

                results.add(downloader.observe()
                        .observeOn(Schedulers.computation())
                        .map(TemplateDownloader::guidOfPair));
            }
            return results;
        }

        private static String guidOfPair(Pair2.FilePair result) throws Exception {
            return ((DownloadKey.StringKey) result.getKey()).getValue();
        }

        /**
         * Waits for all item Singles to settle, then picks a guid with firstNonEmpty.
         */
        private static SingleSource firstNonEmptyAsync(List<Single<String>> list) throws Exception {
            return Singles.successfulAsList(list).map(TemplateDownloader::firstNonEmpty);
        }

        /**
         * Chooses by list order, not completion order, and treats null and empty strings alike:
         * for ["", "B", "C"] it returns "B". If nothing qualifies it throws
         * DownloadFailedException.
         */
        private static String firstNonEmpty(List<String> guids) throws Exception {
            for (String guid : guids) {
                if (!TextUtils.isEmpty(guid)) {
                    return guid;
                }
            }
            throw new YMKNetworkAPI.DownloadFailedException();
        }

        /**
         * Cancels every tracked download and ORs their results, so one accepted cancel makes the
         * result true. A MakeupDownloadTask refuses once its unzip has begun. cancelled is
         * assigned rather than ORed, so a later call where no download accepts sets it back to
         * false.
         */
        public boolean awaitTasks() {
            boolean success = false;
            synchronized (this) {
                for (Download download : this.tasks) {
                    success |= download.cancel();
                }
                this.cancelled = success;
            }
            return success;
        }

    }

    /**
     * Called with each parse result right after TemplateUtils.parse succeeds and before inner
     * components are downloaded.
     */
    @FunctionalInterface
    public interface ParsingListener {
        /**
         * Default listener that ignores the result, so tasks never hold a null listener unless one
         * is set explicitly.
         */
        ParsingListener NO_OP = ParsingListener::ignore;

        static void ignore(TemplateUtils.ParseResult template) {

        }

        void onFinishedParsing(TemplateUtils.ParseResult template);
    }

    /**
     * Downloads one template zip, unzips it into a sibling "_temp" folder, moves that into the
     * task's target folder, parses makeup_template.xml there on the file executor, downloads the
     * components the template refers to, then caches the result and persists it if insertIntoDb is
     * set. The BaseDownload result future receives the target folder; on any failure
     * cleanupOnError deletes the zip and target folder and rethrows.
     */
    static class MakeupDownloadTask extends BaseDownload {
        /**
         * Shared by all tasks, so template parsing happens one task at a time across the whole
         * process.
         */
        private static final Executor fileExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory.withName("DownloadMakeupHandle"));
        private final MakeupItemMetadata metadata;
        private final URI uri;
        private final boolean checkInnerFiles;
        /**
         * Holds the builder's startTime; used as the category id of the database record and the
         * makeup_category_id file.
         */
        private final long categoryId;
        private final MultipartDownloadTask.DownloadKey2 downloadKey;
        private final DownloadCallback callback;
        private final int retryCount;
        private final boolean insertIntoDb;
        private final String guid;
        private final String filterGuid;
        private final List<String> extraGuids;
        private final ParsingListener listener;
        final NetworkTaskManager.TaskPriority priority;
        protected final YMKPrimitiveData.SourceType sourceType;
        /**
         * Guards downloadStarted against cancel(), so a cancel and the start of unzipping cannot
         * interleave.
         */
        private final Object lock = new Object();
        /**
         * Volatile because getProgress reads it from other threads; it stays null until
         * getDownloadFile builds the multipart download.
         */
        private volatile MultipartDownloadTask downloader;
        private TemplateUtils.ParseResult parsedTemplate;
        /**
         * Volatile because persist() may run later on another thread, for example from a
         * TaskPersister after the pipeline finished.
         */
        private volatile ParsedTemplate cachedResult;
        /**
         * Set under lock once the zip has downloaded and the result future is not cancelled; after
         * that cancel() returns false.
         */
        private boolean downloadStarted;

        private MakeupDownloadTask(MakeupDownloadBuilder builder) {
            super(builder.downloadKey, builder.targetDir);
            this.categoryId = builder.startTime;
            this.metadata = builder.metadata;
            this.priority = builder.priority;
            this.downloadKey = builder.downloadKey;
            this.callback = builder.callback;
            // resolveUri may throw IllegalArgumentException here, so a task with neither URI nor
            // metadata fails in build() before anything starts.
            this.uri = resolveUri(builder);
            this.checkInnerFiles = builder.checkInnerFiles;
            this.retryCount = builder.retryCount;
            this.insertIntoDb = builder.insertIntoDb;
            this.guid = builder.guid;
            this.filterGuid = builder.filterGuid;
            this.listener = builder.listener;
            this.extraGuids = builder.extraGuids;
            this.sourceType = builder.sourceType;
        }

        /**
         * Hands the whole pipeline to the BaseDownload result future; failures pass through
         * cleanupOnError, which deletes partial files and rethrows so the result still fails with
         * the original error.
         */
        public void startTask(NetworkTaskManager taskManager) {
            ListenableFuture<File> future = buildDownloadPipeline();
            getResultFuture().setFuture(
                    ChainableFuture.wrap(future)
                            .catching(Throwable.class, (t) -> cleanupOnError(t)));
        }

        /**
         * Deletes the temp zip for this URI and the target folder, then rethrows, so a failed task
         * leaves no half-unzipped template behind.
         */
        private File cleanupOnError(Throwable error) {
            File tmpDown = zipFileFor(uri);
            if (tmpDown != null) {
                FileUtils2.deleteRecursively(tmpDown);
            }

            if (getFile() != null) {
                FileUtils2.deleteRecursively(getFile());
            }
            throw Exceptions.propagate(error);
        }

        @Override
        public double getProgress() {
            // Reports 0 until the multipart download exists, then delegates to it.
            double progress = 0;
            if (downloader != null) {
                progress = downloader.getProgress();
            }
            return progress;
        }

        /**
         * Once the zip has finished downloading and unzip has begun, the task cannot be cancelled
         * and returns false; before that, cancellation is handed to BaseDownload.
         */
        @Override
        public boolean cancel() {
            synchronized (this.lock) {
                if (this.downloadStarted) {
                    return false;
                } else {
                    return super.cancel();
                }
            }
        }

        public TemplateUtils.ParseResult getParsedTemplate() {
            return this.parsedTemplate;
        }

        /**
         * An explicit URI wins; otherwise non-empty metadata supplies its download URI; with
         * neither, construction fails.
         */
        private static URI resolveUri(MakeupDownloadBuilder builder) {
            if (builder.uri != null) {
                return builder.uri;
            } else if (MakeupItemMetadata.isNullOrEmpty(builder.metadata)) {
                throw new IllegalArgumentException("Didn't provide metadata, or uri for download");
            } else {
                return URI.create(builder.metadata.getDownloadUri().toString());
            }
        }

        /**
         * Order of stages: download and unzip, parse on fileExecutor, download inner components,
         * then cache and persist, yielding the template folder.
         */
        private ListenableFuture<File> buildDownloadPipeline() {
            return ChainableFuture.wrap(getDownloadFile(uri))
                    .transformAsyncOn(this::parseMakeup, fileExecutor)
                    .transformAsync(this::downloadInnerFiles)
                    .transform(this::createObservable);
        }

        /**
         * The file argument is not read; parsing works on the task's target folder, where the
         * unzip stage has already placed the files.
         */
        private ListenableFuture<TemplateUtils.ParseResult> parseMakeup(File file) throws Exception {
            // Logging only while a video meeting is active.
            if (VideoConsultationUtility.isInMeeting()) {
                Log.d("YMK183912-0009", "parsingMakeup");
            }

            return parseTemplateFile();
        }

        /**
         * Stores the parse result and notifies the listener before inner components are fetched,
         * so listeners see the template even if a component download later fails.
         */
        private ListenableFuture<ParsedTemplate> downloadInnerFiles(TemplateUtils.ParseResult parsedTemplate) throws Exception {
            this.parsedTemplate = parsedTemplate;
            this.listener.onFinishedParsing(this.parsedTemplate);

            if (VideoConsultationUtility.isInMeeting()) {
                Log.d("YMK183912-0009", "checkAndDownloadInnerFile");
            }

            return downloadComponents(Preconditions2.checkNotNull(parsedTemplate));
        }

        /**
         * Caches the result so a later persist() can use it, persists now if insertIntoDb is set,
         * and yields the template folder as the task's result.
         */
        private File createObservable(ParsedTemplate parsedTemplate) {
            if (VideoConsultationUtility.isInMeeting()) {
                Log.d("YMK183912-0009", "insertToDb");
            }

            cachedResult = parsedTemplate;
            if (insertIntoDb) {
                persist();
            }

            ParsedTemplate result = Preconditions2.checkNotNull(parsedTemplate);
            return result.directory;
        }

        /**
         * Does nothing until the pipeline has cached a result, so a TaskPersister run too early
         * writes nothing. Otherwise it writes the database record and, when metadata exists,
         * starts a background template-info fetch and writes the metadata files into the template
         * folder.
         */
        void persist() {
            if (cachedResult == null) {
                return;
            }
            insertMakeupRecord(cachedResult, this);
            if (!MakeupItemMetadata.isNullOrEmpty(metadata)) {
                fetchTemplateInfo(metadata);
                writeMetadataFiles(cachedResult.directory, this);
            }
            callback.onCancel();
        }

        /**
         * Creates the temp zip path, failing with IOException when none can be made, then enqueues
         * a multipart download reporting progress through notifyProgress. When the zip arrives it
         * checks for cancellation under the lock, marks the task started, unzips into
         * "<target>_temp" and moves the result into the target folder.
         */
        private ListenableFuture<File> getDownloadFile(URI uri) {
            File tempFile = zipFileFor(uri);
            if (tempFile == null) {
                return Futures.immediateFailedFuture(new IOException("Create zip file failed"));
            }
            downloader = new MultipartDownloadTask.Builder(uri, tempFile)
                    .setThreadCount(retryCount)
                    .setPriority(priority)
                    .setChunkCount(NetworkLimits.getMaxConnections())
                    .setKey(downloadKey)
                    .setCallback(callback)
                    .build();
            // Forwards byte progress to BaseDownload listeners; this is what getProgress reports
            // indirectly.
            downloader.addListener(new ProgressListener() {
                @Override
                public void onProgress(double progress) {
                    notifyProgress(progress);
                }
            });

            ListenableFuture<File> downloadFuture = NetworkTaskManagerProvider.getInstance().enqueueDownload(downloader);
            return ChainableFuture.wrap(downloadFuture)
                    .transformAsync(new AsyncFunction<File, File>() {
                        @Override
                        public ListenableFuture<File> apply(File zipFile) throws Exception {
                            synchronized (MakeupDownloadTask.this.lock) {
                                // A cancel that won the race before unzip fails the pipeline with
                                // CancellationException instead of unzipping.
                                if (MakeupDownloadTask.this.getResultFuture().isCancelled()) {
                                    return Futures.immediateFailedFuture(new CancellationException());
                                }

                                MakeupDownloadTask.this.downloadStarted = true;
                            }
                            // Unzips next to the target rather than into it, so a failed unzip
                            // never leaves partial files inside an existing template folder.
                            File temp = new File(MakeupDownloadTask.this.getFile().getAbsolutePath() + "_temp");
                            return ChainableFuture.wrap(FileDownloader.unzipInBackground(downloader.getFuture(), temp))
                                    .transform(new Function<File, File>() {
                                        @Override
                                        public File apply(File file) {
                                            if (VideoConsultationUtility.isInMeeting()) {
                                                Log.d("YMK183912-0009", "unzip");
                                            }
                                            File file2 = MakeupDownloadTask.this.getFile();
                                            try {
                                                // A new target folder is created by a rename; an
                                                // existing one is overwritten by copying into it,
                                                // for example when the same template is downloaded
                                                // again. On any failure the target is deleted and
                                                // the error rethrown, and the temp folder is always
                                                // deleted in finally.
                                                if (!file2.exists()) {
                                                    if (!file.renameTo(file2)) {
                                                        throw new IOException("Can't rename src=\"" + file + "\" to dst=\"" + file2 + "\"");
                                                    }
                                                } else {
                                                    FileUtils2.copyFile(file, file2);
                                                }
                                            } catch (Throwable t) {
                                                FileUtils2.deleteRecursively(file2);
                                                throw Exceptions.propagate(t);
                                            } finally {
                                                FileUtils2.deleteRecursively(file);
                                            }
                                            return file2;
                                        }
                                    })
                                    .addCallbackOn(new DefaultFutureCallback<File>() {
                                        @Override
                                        public void onSuccess(File file) {
                                            acceptFile(file);
                                        }

                                        @Override
                                        public void cleanup() {
                                            try {
                                                // Deletes the downloaded zip once unzipping is over;
                                                // a deletion failure is only logged.
                                                FileUtils2.deleteRecursively((File) downloader.getFuture().get());
                                            } catch (Throwable tt) {
                                                Log.d("DownloadMakeupHandle", "delete zip file failed", tt);
                                            }
                                        }

                                        public void acceptFile(File safeTempFile) {

                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {

                                        }
                                    }, CallingThread.ANY);
                        }
                    });
        }

        /**
         * Parses makeup_template.xml inside the target folder with this task's source type,
         * inner-file check, filter guid and extra guids; a parse error becomes a failed future so
         * cleanupOnError runs.
         */
        private ListenableFuture<TemplateUtils.ParseResult> parseTemplateFile() {
            TemplateUtils.ParseResult parsedTemplate = TemplateUtils.parse(getFile().getAbsolutePath() + File.separator,
                    "makeup_template.xml",
                    this.sourceType,
                    this.checkInnerFiles,
                    this.filterGuid,
                    this.extraGuids);
            if (parsedTemplate.getError() != null) {
                return Futures.immediateFailedFuture(parsedTemplate.getError());
            } else {
                return Futures.immediateFuture(parsedTemplate);
            }
        }

        /**
         * Without download components and without a thumbnail URL the template is done at once.
         * Otherwise one download starts per MAKEUP or ACCESSORY component, other types being
         * ignored, plus thumbnail downloads for the first matching look template and the first
         * matching favorite look, at most two. Individual failures do not fail the task:
         * successfulAsList keeps going and catching replaces any error with an empty list.
         */
        private ListenableFuture<ParsedTemplate> downloadComponents(TemplateUtils.ParseResult parsedTemplate) {
            if (CollectionUtils.isEmpty(parsedTemplate.getDownloadComponents())
                    && !hasFunFilter()) {
                return Futures.immediateFuture(new ParsedTemplate(parsedTemplate, getFile()));
            }
            List<ListenableFuture<File>> futures = new ArrayList<>();
            for (TemplateUtils.DownloadComponent component : parsedTemplate.getDownloadComponents()) {
                switch (component.getType()) {
                    case MAKEUP:
                        futures.add(downloadMakeupComponent(component, this.sourceType));
                        break;
                    case ACCESSORY:
                        futures.add(downloadAccessoryComponent(component));
                        break;
                }
            }

            if (hasFunFilter()) {
                for (LookTemplate item : parsedTemplate.getLookTemplates()) {
                    if (metadata.getGuid().equals(item.getGuid())) {
                        futures.add(downloadThumbnail(metadata.getThumbnailUrl(), metadata.getGuid(), item.getThumbnailPath()));
                        break;
                    }
                }
                for (FavoriteLook item : parsedTemplate.getLookInfos()) {
                    if (metadata.getGuid().equals(item.getGuid())) {
                        futures.add(downloadThumbnail(metadata.getThumbnailUrl(), metadata.getGuid(), item.getThumbnailPath()));
                        break;
                    }
                }
            }

            // The downloaded files are discarded; only completion matters before the parse result
            // and target folder are passed on.
            return ChainableFuture.wrap(Futures.successfulAsList(futures))
                    .catching(Throwable.class, (e) -> fallback(e))
                    .transform((v) -> toParsed(parsedTemplate, v));
        }

        private List<File> fallback(Throwable error) {
            return Collections.emptyList();
        }

        private ParsedTemplate toParsed(TemplateUtils.ParseResult template, List<File> v) {
            return new ParsedTemplate(template, getFile());
        }

        /**
         * True when the metadata carries a thumbnail URL; that is what triggers the thumbnail
         * downloads above.
         */
        private boolean hasFunFilter() {
            return !TextUtils.isEmpty(metadata.getThumbnailUrl());
        }

        /**
         * Resolves the component's URI by guid and downloads it as a nested template into
         * downloadFolder/guid. The nested builder keeps insertIntoDb true and has no metadata, so
         * that template is persisted by its own task, which also publishes to the shared result
         * stream.
         */
        private static ListenableFuture<File> downloadMakeupComponent(TemplateUtils.DownloadComponent component, YMKPrimitiveData.SourceType sourceType) {
            return ChainableFuture.wrap(getDownloadUriByGuid(component.getGuid()))
                    .transformAsync(uri -> {
                        Download download = new MakeupDownloadBuilder()
                                .setUri(uri)
                                .setTargetDir(new File(DownloadFolderHelper.getDownloadFolder() + '/' + component.getGuid()))
                                .setSourceType(sourceType)
                                .build();
                        return download.download((ProgressListener) null);
                    })
                    .transform(MakeupDownloadTask::toFile);
        }

        private static File toFile(Pair2.FilePair downloadResult) {
            return downloadResult.getValue();
        }

        /**
         * Resolves the accessory URI by group guid, downloads the zip to a temp file, unzips into
         * downloadFolder/tmp/guid and deletes the zip, then moves each top-level entry into the
         * accessory folder, replacing entries with the same name. A failed move deletes the tmp
         * folder and fails, leaving entries moved earlier in place; success yields the accessory
         * folder.
         */
        private static ListenableFuture<File> downloadAccessoryComponent(final TemplateUtils.DownloadComponent component) {
            return ChainableFuture.wrap(getDownloadUriByGroup(component.getGuid()))
                    .transformAsync(uri -> {
                        Download download = new Downloads.RequestBuilder()
                                .setUri(uri)
                                .setFile(DownloadFolderHelper.createTempDownloadFile(uri))
                                .setCallback(DownloadListeners.NO_OP_LISTENER)
                                .setChunkCount(NetworkLimits.getMaxConnections())
                                .start(NetworkTaskManagerProvider.getInstance());
                        return download.download((ProgressListener) null);
                    })
                    .transformAsync(downloadResult -> {
                        File tmpFile = new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/" + component.getGuid());
                        UnzipHelper.unzipFile(downloadResult.getFile(), tmpFile);
                        FileUtils2.deleteRecursively(downloadResult.getFile());
                        return Futures.immediateFuture(tmpFile);
                    })
                    .transformAsync(tmpFile -> {
                        File baseDir = new File(DownloadFolderHelper.getAccessoryFolder());
                        if (!baseDir.exists()) {
                            // mkdir creates only the last path element, so the accessory folder's
                            // parent must already exist.
                            baseDir.mkdir();
                        }

                        for (File file : tmpFile.listFiles()) {
                            File baseFile = new File(DownloadFolderHelper.getAccessoryFolder() + '/' + file.getName());
                            if (baseFile.exists()) {
                                FileUtils2.deleteRecursively(baseFile);
                            }
                            if (!file.renameTo(baseFile)) {
                                FileUtils2.deleteRecursively(tmpFile);
                                return Futures.immediateFailedFuture(new RuntimeException("Failed to rename accessory file"));
                            }
                        }
                        FileUtils2.deleteRecursively(tmpFile);
                        return Futures.immediateFuture(new File(DownloadFolderHelper.getAccessoryFolder()));
                    });
        }

        /**
         * Downloads into a new temp file in "tmp/", then replaces whatever is at path by renaming
         * onto it. A rename failure deletes the download and fails.
         */
        private static ListenableFuture<File> downloadThumbnail(String downloadUrl, String guid, String path) {
            // File.createTempFile requires an existing directory, so the tmp folder is created
            // first.
            new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/").mkdirs();
            File tmpDownload;
            try {
                // A null suffix makes the JDK use ".tmp", giving a unique name such as
                // "<guid>_tmp<number>.tmp" that concurrent downloads for the same guid cannot
                // share.
                tmpDownload = File.createTempFile(guid + "_tmp", null, new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/"));
            } catch (IOException e) {
                return Futures.immediateFailedFuture(e);
            }
            Download download = new Downloads.RequestBuilder()
                    .setUri(URI.create(downloadUrl))
                    .setFile(tmpDownload)
                    .setCallback(DownloadListeners.NO_OP_LISTENER)
                    .setChunkCount(NetworkLimits.getMaxConnections())
                    .start(NetworkTaskManagerProvider.getInstance());
            return ChainableFuture.wrap(download.download((ProgressListener) null))
                    .transformAsync(downloadResult -> {
                        File tmpFile = downloadResult.getFile();
                        File thumbnailFile = new File(path);
                        // The old thumbnail is removed first because renameTo onto an existing
                        // file can fail.
                        if (thumbnailFile.exists()) {
                            FileUtils2.deleteRecursively(thumbnailFile);
                        }

                        if (!tmpFile.renameTo(thumbnailFile)) {
                            FileUtils2.deleteRecursively(tmpFile);
                            return Futures.immediateFailedFuture(new RuntimeException("Failed to rename look thumbnail file"));
                        }
                        FileUtils2.deleteRecursively(tmpFile);
                        return Futures.immediateFuture(thumbnailFile);
                    });
        }

        /**
         * Temp zip location for a URI inside the temp folder; a null return is handled by callers
         * as an IO failure.
         */
        private static File zipFileFor(URI uri) {
            return DownloadFolderHelper.createDownloadFileInSafely(TempFolderHelper.getTempFolder(), uri);
        }

        /**
         * Runs all writes in one database transaction. With metadata it saves the template,
         * updates the fun-filter guid when inner files were checked, and inserts an ItemRecord
         * stamped with the current time and the category from categoryId. Without metadata but
         * with a guid, and with exactly one look template, that look's fun-filter guid is set to
         * the guid; a URL download from TemplateDownloader passes its group guid here.
         */
        private void insertMakeupRecord(final ParsedTemplate parsedTemplate, final MakeupDownloadTask task) {
            TransactionHelper.runInTransaction(YmkDatabase.getWritableDb(), new Runnable() {
                @Override
                public void run() {
                    TemplateUtils.saveToDatabase(parsedTemplate.template);
                    if (!MakeupItemMetadata.isNullOrEmpty(task.metadata)) {
                        if (task.checkInnerFiles) {
                            LookEffectStore.updateFunFilterGuid(YmkDatabase.getWritableDb(), task.metadata.getItemGuid(), task.metadata.getFunFilterGuid());
                        }
                        UnzippedTemplate unzippedTemplate = new UnzippedTemplate(parsedTemplate.directory.getAbsoluteFile(), 0);
                        // categoryId comes from the builder's startTime, so it must hold a value
                        // CategoryType.fromId understands.
                        CategoryType type = CategoryType.fromId(task.categoryId);
                        long time = new Date().getTime();
                        ItemRecord record = new ItemRecord(task.metadata.getItemType(),
                                task.metadata.getItemGuid(),
                                task.metadata.getItemId(),
                                time,
                                unzippedTemplate,
                                type,
                                task.metadata.getName(),
                                task.metadata.getDescription(),
                                false,
                                SkuConfig.Defaults.get(),
                                "");
                        ItemRecordDao.insert(YmkDatabase.getWritableDb(), record);
                    } else if (!TextUtils.isEmpty(MakeupDownloadTask.this.guid)) {
                        if (!CollectionUtils.isEmpty(parsedTemplate.template.getLookTemplates())
                                && parsedTemplate.template.getLookTemplates().size() == 1) {
                            LookTemplate lookItem = parsedTemplate.template.getLookTemplates().get(0);
                            LookEffectStore.updateFunFilterGuid(YmkDatabase.getWritableDb(), lookItem.getGuid(), MakeupDownloadTask.this.guid);
                        }
                    }
                }
            }, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE);
        }

        /**
         * Fire-and-forget low-priority request on the io scheduler; both the result and any error
         * are ignored.
         */
        private static void fetchTemplateInfo(MakeupItemMetadata metadata) {
            RequestBuilderHelper.fetchTemplateIds(Lists.newArrayList(Long.valueOf(metadata.getItemId())))
                    .setPriority(NetworkTaskManager.TaskPriority.LOW)
                    .buildRx(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                    .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
        }

        /**
         * Writes makeup_metadata.json, makeup_category_id and data_backup.json into the template
         * folder. Each write has its own try block, so an IO error in one does not stop the
         * others, and errors are ignored.
         */
        private static void writeMetadataFiles(File templateRoot, MakeupDownloadTask task) {
            try (FileWriter writer = new FileWriter(templateRoot + File.separator + "makeup_metadata.json");
                    BufferedWriter bw = new BufferedWriter(writer)) {
                bw.write(task.metadata.toJson().toString());
            } catch (IOException ignore) {
            }

            try (FileWriter writer = new FileWriter(templateRoot + File.separator + "makeup_category_id");
                    BufferedWriter bw = new BufferedWriter(writer)) {
                bw.write(Long.toString(task.categoryId));
            } catch (IOException ignore) {
            }

            try (FileWriter writer = new FileWriter(templateRoot + File.separator + "data_backup.json");
                    BufferedWriter bw = new BufferedWriter(writer)) {
                // Serialized with Gson as {"sourceType": "<enum name>"}, the same shape
                // SourceTypeRecord reads back.
                bw.write(JsonUtils.GSON.toJson(new SourceTypeRecord(task.sourceType)));
            } catch (IOException ignore) {
            }
        }

        /**
         * Pairs the parse result with the folder it was parsed from, so persistence can find both.
         */
        private static final class ParsedTemplate {
            private final TemplateUtils.ParseResult template;
            private final File directory;

            ParsedTemplate(TemplateUtils.ParseResult template, File directory) {
                this.template = template;
                this.directory = directory;
            }
        }
    }

    /**
     * Replaces the single-zip pipeline with a group download: it looks up metadata for the main
     * guid and all sub-item guids, plus the fun-filter entries, then starts one child
     * MakeupDownloadTask per metadata item and one plain download per template item. Progress is
     * averaged by file size. When every child succeeds the result future gets the first child's
     * file, and persist() runs the deferred record actions of all children.
     */
    static final class MultiItemDownloadTask extends MakeupDownloadTask {
        /**
         * Main guid first, then sub-item guids in metadata order; this is the lookup list for
         * fetchMetadata.
         */
        private final List<String> allGuids = new ArrayList<>();
        /**
         * Copy-on-write because progress callbacks iterate it on io threads while onItemsLoaded
         * may append the fun-filter entry.
         */
        private final List<ProgressEntry> weightedItems = new CopyOnWriteArrayList<>();
        private final String funFilterGuid;
        private final boolean includeHidden;
        private final boolean persistOnComplete;
        /**
         * Until true, progress keeps its last value; it starts true when there is no fun filter,
         * because then every weight is known from the constructor.
         */
        private final AtomicBoolean ready = new AtomicBoolean(false);
        private volatile double progress;
        /**
         * Deferred record actions of all children, filled when the downloads are created and run
         * by persist().
         */
        private final List<StartAction> cancelables = new CopyOnWriteArrayList<>();
        /**
         * Every child's parse result is appended here through its ParsingListener.
         */
        private final List<TemplateUtils.ParseResult> templates = new CopyOnWriteArrayList<>();
        /**
         * Sub-item guids only, passed as extraGuids to every child's parse.
         */
        private final List<String> itemGuids = new ArrayList<>();

        /**
         * One observer shared by all children, so each child's progress update refreshes the
         * combined value.
         */
        private final Consumer<Pair2.ProgressPair> resultObserver = new Consumer<Pair2.ProgressPair>() {
            @Override
            public void accept(Pair2.ProgressPair progressPair) throws Exception {
                onProgress(progressPair);
            }
        };

        private MultiItemDownloadTask(MakeupDownloadBuilder builder) {
            super(builder);
            this.allGuids.add(builder.metadata.getGuid());
            this.weightedItems.add(new ProgressEntry(builder.metadata.getGuid(),
                    builder.metadata.getFileSize()));
            for (MakeupItemMetadata.SubItem item : builder.metadata.getSubItems()) {
                this.allGuids.add(item.getGuid());
                this.weightedItems.add(new ProgressEntry(item.getGuid(), item.getFileSize()));
                itemGuids.add(item.getGuid());
            }
            this.funFilterGuid = builder.metadata.getFunFilterGuid();
            if (TextUtils.isEmpty(this.funFilterGuid)) {
                this.ready.set(true);
            }
            this.includeHidden = builder.includeHidden;
            // Taken from insertIntoDb; when true, persist() runs as soon as all children finish
            // and before the result future completes.
            this.persistOnComplete = builder.insertIntoDb;
        }

        @Override
        public double getProgress() {
            return progress;
        }

        public List<TemplateUtils.ParseResult> getTemplates() {
            return templates;
        }

        /**
         * Stores the updated child's progress, then recomputes the size-weighted average. For
         * example main at 0.5 with size 100 and a sub-item at 1.0 with size 300 gives (50 + 300) /
         * 400 = 0.875. The long sizes are summed into an int, and if every size is zero the double
         * division yields NaN.
         */
        private void onProgress(Pair2.ProgressPair pair) throws Exception {
            if (ready.get()) {
                double totalProgress = 0;
                int totalSize = 0;
                for (int i = 0; i < weightedItems.size(); i++) {
                    ProgressEntry item = weightedItems.get(i);

                    // Entries are matched by key, so only the entry whose guid equals the child's
                    // StringKey is updated.
                    if (DownloadKey.StringKey.of(item.getGuid()).equals(pair.getKey())) {
                        item.setProgress(pair.getValue().doubleValue());
                    }
                    totalProgress += item.getProgress() * item.getSize();
                    totalSize += item.getSize();
                }

                progress = totalProgress / totalSize;
            }

            // Listeners are notified even while not ready, with the previous value.
            notifyProgress(progress);
        }

        /**
         * Does not use the base pipeline; the result future is completed only by the subscriber
         * below. The sequence is lookup, start all children, wait for all, optionally persist,
         * then set the result.
         */
        @Override
        public void startTask(NetworkTaskManager taskManager) {
            buildRequestPipeline()
                    .flatMap(new io.reactivex.functions.Function<List<Object>, Single<Pair2.FilePair>>() {
                        @Override
                        public Single<Pair2.FilePair> apply(List<Object> items) throws Exception {
                            Pair<List<StartAction>, List<Single<Pair2.FilePair>>> all = buildDownloads(items);
                            // Actions are stored before waiting so that persist() can run them as
                            // soon as the zip completes.
                            cancelables.addAll(all.first);
                            // zip waits for every child and fails if any fails; results keep input
                            // order. RxJava's Single.zip over an empty list emits
                            // NoSuchElementException, so a lookup returning nothing fails the
                            // task.
                            return Single.zip(all.second, os -> firstResult(os));
                        }

                        // Persisting here, before the result is set, means database records exist
                        // by the time the result future succeeds. os[0] is the result of the first
                        // item of the combined list.
                        private Pair2.FilePair firstResult(Object[] os) throws Exception {
                            if (persistOnComplete) {
                                persist();
                            }

                            return (Pair2.FilePair) os[0];
                        }

                        private Pair<List<StartAction>, List<Single<Pair2.FilePair>>> buildDownloads(List<Object> items) {
                            List<Single<Pair2.FilePair>> tasks = new ArrayList<>();
                            List<StartAction> actions = new ArrayList<>();
                            for (Object item : items) {
                                // Items of other types are skipped, and a template item whose
                                // request could not be set up returns null and is skipped too, so
                                // the zip waits only for downloads that actually started.
                                Pair<StartAction, Single<Pair2.FilePair>> pair = null;
                                if (item instanceof MakeupItemMetadata) {
                                    pair = startMetadataDownload((MakeupItemMetadata) item);
                                } else if (item instanceof TemplateItem) {
                                    pair = startTemplateItemDownload((TemplateItem) item);
                                }

                                if (pair != null) {
                                    actions.add(pair.first);
                                    tasks.add(pair.second);
                                }
                            }

                            return new Pair<>(actions, tasks);
                        }

                        // Builds the child task directly rather than through build(), so it is
                        // neither registered with DownloadUnitHolder nor published to the shared
                        // stream. With insertIntoDb false its record is written by the returned
                        // TaskPersister; its parse result is added to templates and its progress
                        // feeds resultObserver on the io scheduler.
                        private Pair<StartAction, Single<Pair2.FilePair>> startMetadataDownload(MakeupItemMetadata metadata) {
                            MakeupDownloadTask task = new MakeupDownloadTask(MakeupDownloadBuilder.forMetadata(metadata)
                                    .setGuid(metadata.getGroupGuid())
                                    .setPriority(priority)
                                    .setKey(DownloadKey.StringKey.of(metadata.getGuid()))
                                    .setCallback(DownloadListeners.NO_OP_LISTENER)
                                    .setListener(MultiItemDownloadTask.this.templates::add)
                                    .setExtraGuids(itemGuids)
                                    .setSourceType(sourceType)
                                    .setInsertIntoDb(false));
                            task.startTask(taskManager);
                            watchCancellation(task);
                            return new Pair<>(new TaskPersister(task),
                                    task.observe(resultObserver, Schedulers.io()));
                        }

                        // Starts a plain download of the template item into its folder, keyed by
                        // the item guid; unlike downloadTemplateItem, this request does not call
                        // enableUnzip. Any setup exception returns null so buildDownloads skips
                        // the item.
                        private Pair<StartAction, Single<Pair2.FilePair>> startTemplateItemDownload(TemplateItem item) {
                            File dstDir = new File(DownloadFolderHelper.getTemplateItemFolder(item));
                            dstDir.mkdirs();
                            try {
                                Download download = new Downloads.RequestBuilder()
                                        .setUri(item.getDownloadUri())
                                        .setThreadCount((int) item.getFileSize())
                                        .setDestinationDir(dstDir)
                                        .setFile(DownloadFolderHelper.createTempDownloadFile(item.getDownloadUri()))
                                        .setPriority(priority)
                                        .setKey(DownloadKey.StringKey.of(item.getGuid()))
                                        .setCallback(DownloadListeners.NO_OP_LISTENER)
                                        .start(taskManager);
                                watchCancellation(download);
                                Single<Pair2.FilePair> task = download.observe(resultObserver, Schedulers.io());
                                File file = new File(dstDir.getAbsolutePath() + '/' + item.getGuid());
                                return new Pair<>(new DownloadedItemRecorder(item, file), task);
                            } catch (Throwable throwable) {
                                return null;
                            }
                        }

                        // When the parent's result future fails because it was cancelled, the
                        // child download is cancelled too; other failures leave children running.
                        private void watchCancellation(Download download) {
                            FutureUtils.attachOn(getResultFuture(), new DefaultFutureCallback<File>() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    if (getResultFuture().isCancelled()) {
                                        download.cancel();
                                    }
                                }
                            }, CallingThread.ANY);
                        }
                    })
                    .subscribe(new SingleObserver() {
                        @Override
                        public void onSuccess(Object o) {
                            // The group's result is the first child's file, as chosen in
                            // firstResult.
                            onDownloaded((Pair2.FilePair) o);
                        }

                        private void onDownloaded(Pair2.FilePair result) {
                            getResultFuture().set(result.getValue());
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Any lookup, fun-filter or child failure fails the parent's result
                            // future.
                            getResultFuture().setException(error);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {

                        }
                    });
        }

        /**
         * Looks up metadata for the main guid and every sub-item guid, including hidden items when
         * includeHidden is set.
         */
        private SingleSource<List<MakeupItemMetadata>> fetchMetadata() {
            if (CollectionUtils.isEmpty(allGuids)) {
                return Single.just(Collections.emptyList());
            } else {
                return new FetchMakeupByGuids(allGuids, includeHidden)
                        .setPriority(priority)
                        .toObservable();
            }
        }

        /**
         * Fetches the fun-filter's entries at the task's priority; without a fun filter it emits
         * an empty list.
         */
        private SingleSource<List<TemplateItem>> fetchTemplateItems() {
            if (TextUtils.isEmpty(funFilterGuid)) {
                return Single.just(Collections.emptyList());
            } else {
                return new FetchMakeupEntries(Collections.singletonList(funFilterGuid))
                        .setPriority(priority)
                        .toObservable();
            }
        }

        /**
         * Runs both lookups in parallel and merges them with metadata first, so metadata children
         * come before template items in every later list. onItemsLoaded may fail the Single.
         */
        private Single<List<Object>> buildRequestPipeline() {
            return Single.zip(fetchMetadata(),
                    fetchTemplateItems(),
                    MultiItemDownloadTask::combineLists)
                    .doOnSuccess(items -> onItemsLoaded(items));
        }

        /**
         * Immutable merged list; the Object element type lets both item kinds flow through one
         * list and be told apart with instanceof.
         */
        private static List<Object> combineLists(List<MakeupItemMetadata> metadata, List<TemplateItem> templates) throws Exception {
            return ImmutableList.<Object>builder()
                    .addAll(metadata)
                    .addAll(templates)
                    .build();
        }

        /**
         * With a fun filter, adds one weight entry per returned template item under the fun-filter
         * guid and fails with TemplateNotFoundException when none came back. Only after that is
         * progress allowed to be computed.
         */
        private void onItemsLoaded(List<Object> args) throws Exception {
            if (!TextUtils.isEmpty(funFilterGuid)) {
                boolean exists = false;
                for (Object arg : args) {
                    if (arg instanceof TemplateItem) {
                        TemplateItem item = ((TemplateItem) arg);
                        weightedItems.add(new ProgressEntry(funFilterGuid,
                                item.getFileSize()));
                        exists = true;
                    }
                }

                if (!exists) {
                    throw new YMKNetworkAPI.TemplateNotFoundException("fun filter not found!");
                }
            }

            ready.set(true);
        }

        /**
         * Ignores the base cached result and instead runs every child's deferred action, writing
         * records for all children and template items.
         */
        @Override
        void persist() {
            for (StartAction cancelable : cancelables) {
                cancelable.execute();
            }
        }
    }

    /**
     * Per-download weight and last reported progress for the size-weighted average in
     * MultiItemDownloadTask.
     */
    private static class ProgressEntry {
        private final String guid;
        private final long byteSize;
        private double progress;

        ProgressEntry(String guid, long byteSize) {
            this.guid = guid;
            this.byteSize = byteSize;
            this.progress = 0;
        }

        public void setProgress(double progress) {
            this.progress = progress;
        }

        public double getProgress() {
            return progress;
        }

        public String getGuid() {
            return guid;
        }

        public long getSize() {
            return byteSize;
        }
    }

    /**
     * Feeds finished downloads into one process-wide stream. The subject is serialized, so onNext
     * calls from several download threads are delivered one at a time. Failures are swallowed by
     * the empty error consumer, so only successes are published, and a PublishSubject gives
     * subscribers only results that arrive after they subscribe.
     */
    private static final class ResultRelay {
        private final Subject<Pair2.FilePair> subject = PublishSubject.<Pair2.FilePair>create().toSerialized();

        private void subscribeResults(Download download) {
            download.observe()
                    .subscribe(new Consumer<Pair2.FilePair>() {
                        @Override
                        public void accept(Pair2.FilePair result) throws Exception {
                            publish(result);
                        }

                        private void publish(Pair2.FilePair result) {
                            subject.onNext(result);
                        }
                    }, Functions.emptyConsumer());
        }
    }

    /**
     * hide() returns a plain Observable, so callers cannot cast it back to the Subject and push
     * their own values.
     */
    public static Observable<Pair2.FilePair> getResultStream() {
        return resultRelay.subject.hide();
    }

    /**
     * Shape of data_backup.json; the no-argument constructor defaults to DOWNLOAD so a record read
     * back without the field still names a source type.
     */
    @TypeMarker
    public static class SourceTypeRecord {
        public String sourceType;

        SourceTypeRecord() {
            sourceType = YMKPrimitiveData.SourceType.DOWNLOAD.name();
        }

        SourceTypeRecord(YMKPrimitiveData.SourceType sourceType) {
            this.sourceType = sourceType.name();
        }
    }

    /**
     * Deferred action run after downloads finish, used to write database records only when the
     * surrounding pipeline succeeds.
     */
    interface StartAction {
        void execute();
    }

    /**
     * Calls persist() on its task, which writes nothing until that task's pipeline has cached a
     * result.
     */
    static final class TaskPersister implements StartAction {
        private final MakeupDownloadTask task;

        TaskPersister(MakeupDownloadTask task) {
            this.task = task;
        }

        @Override
        public void execute() {
            task.persist();
        }
    }

    /**
     * Inserts a record for a downloaded template item pointing at its folder/guid path.
     */
    private static final class DownloadedItemRecorder implements StartAction {
        private final TemplateItem metadata;
        private final File file;

        private DownloadedItemRecorder(TemplateItem metadata, File file) {
            this.metadata = metadata;
            this.file = file;
        }

        @Override
        public void execute() {
            ItemRecordDao.insert(YmkDatabase.getWritableDb(), file, metadata);
        }
    }
}
