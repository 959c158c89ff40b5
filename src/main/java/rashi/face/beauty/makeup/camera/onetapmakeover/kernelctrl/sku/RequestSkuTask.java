/*
 * Fetches SKU metadata as an RxJava Single and turns the outcome into a result that never errors.
 * requestSkus picks one of three sources from the settings: the block-wise generic query in
 * SkuMetadataQuery, a single list fetch, or a collection fetch. The source is retried. Then
 * processUpdate applies cache clearing and deletion marks, checkSkuStatus sorts the metadata by
 * status code, and wrapResult pairs the kept SKUs with the request language. Any error becomes a
 * failed SkuResult, and cancel sets a flag that the generic query polls through isCanceled.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

/**
 * Carries its RequestSettings into every stage and is itself the CancelableSku that the generic
 * query polls.
 */
public final class RequestSkuTask implements CancelableSku {
    final RequestSettings settings;
    /**
     * Volatile because cancel may run on a different thread from the scheduler thread that reads
     * the flag in isCanceled.
     */
    private volatile boolean canceled;

    RequestSkuTask(final RequestSettings settings) {
        this.settings = settings;
    }

    /**
     * The returned Single emits either a success or a failure result and does not signal onError.
     * The early return uses Single.just, and every other path ends in the onErrorReturn of
     * querySkuMetadata.
     */
    public Single<SkuResult<SkuListData>> requestSkus(Scheduler scheduler) {

        // The generic flow needs a status response. Without one, the request fails at once with a
        // NullPointerException that is wrapped in a result rather than thrown.
        if (settings.isGeneric && settings.statusResponse == null) {
            NullPointerException runtimeException = new NullPointerException();
            Log.e("SkuManager.RequestSkuTask", "requestSkuMetadataByStatus error", runtimeException);
            return Single.just(new SkuResult(runtimeException));
        }

        ConsultationModeUnit.log("SkuManager", "begine query sku metadata, isGeneric= " + settings.isGeneric + ", brandId=" + settings.brandId + ", setting.secretIds=" + settings.secretIds);

        Single<SkuCacheTasks.SkuCacheResult> source;
        // isGeneric takes precedence over querySkuList. Only the collection fetch needs converting
        // through toCacheResult.
        if (settings.isGeneric) {
            source = SkuMetadataQuery.queryAllSkuTrees(settings, this);
        } else if (settings.querySkuList) {
            source = new MakeupApi.FetchSkuMetadata(settings).setPriority(settings.priority).toObservable();
        } else {
            source = new MakeupApi.FetchSkuMetadataCollection(settings).setPriority(settings.priority)
                    .toObservable()
                    .map((collection) -> toCacheResult(collection));
        }

        return querySkuMetadata(source, scheduler).map((result) -> wrapResult(result));
    }

    /**
     * Builds the cache result without calling markForcedRefresh or withFilterIds, so processUpdate
     * only passes the metadata through.
     */
    private static SkuCacheTasks.SkuCacheResult toCacheResult(Collection collection) throws Exception {
        return new SkuCacheTasks.SkuCacheBuilder(collection).build();
    }

    /**
     * A failure result keeps its error. A success value, the status-filtered metadata, is paired
     * with settings.language in a SkuListData.
     */
    private SkuResult<SkuListData> wrapResult(SkuResult result) throws Exception {
        if (!result.isPresent()) {
            return new SkuResult<>(result.getError());
        }
        return new SkuResult<>(new SkuListData(settings.language, (Collection<SkuMetadata>) result.get()));
    }

    /**
     * Subscribes the source on the given scheduler, retries it, runs processUpdate and then
     * checkSkuStatus, and finally turns any error into a failed SkuResult.
     */
    private Single<SkuResult<Collection<SkuMetadata>>> querySkuMetadata(Single<SkuCacheTasks.SkuCacheResult> source, Scheduler scheduler) {
        RequestSkuTask self = this;
        // retry(2) resubscribes only the source, up to two extra times, for at most three
        // attempts. Exceptions thrown by processUpdate or checkSkuStatus come after it and are not
        // retried.
        return source.subscribeOn(scheduler)
                .retry(2L)
                .map((cacheResult) -> self.processUpdate(cacheResult))
                .map((collection) -> self.checkSkuStatus(collection))
                .onErrorReturn(SkuResult::new);
    }

    /**
     * When forceRefresh is set, the whole cache is cleared before the filter ids are marked
     * deleted under the request language. ImmutableList.copyOf takes a fixed copy of those ids; in
     * the generic flow they arrive as a lazy Guava filter view.
     */
    private Collection processUpdate(SkuCacheTasks.SkuCacheResult cacheResult) throws Exception {
        ConsultationModeUnit.log("SkuManager", "get all sku metadata from server, check if need reset or mark delete");
        if (cacheResult.forceRefresh) {
            ConsultationModeUnit.log("SkuManager", "reset SkuManager data");
            SkuManager.clearCache();
        }
        if (!CollectionUtils.isEmpty(cacheResult.filterIds)) {
            ConsultationModeUnit.log("SkuManager", "mark retired sku as deleted");
            SkuManager2.markDeleted(ImmutableList.copyOf(cacheResult.filterIds), this.settings.language);
        }
        ConsultationModeUnit.log("SkuManager", "finish reset or mark delete, continue next flow");
        return cacheResult.metadatas;
    }

    /**
     * Sorts metadata by status code. OK and retired goes to the list marked deleted, OK and not
     * retired is returned, NOT_FOUND records only the SKU id, NOT_SUPPORT aborts the whole
     * request, and other codes are dropped. Example: statuses OK, NOT_FOUND and OK-retired with
     * failOnNotFound false return one SKU, log one missing id and mark one SKU deleted.
     */
    private SkuResult<Collection<SkuMetadata>> checkSkuStatus(Collection collection) throws Exception {
        // An empty input counts as not found. querySkuMetadata turns the exception into a failed
        // result.
        if (CollectionUtils.isEmpty(collection)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("GetSkusResponse is null");
        }

        ConsultationModeUnit.log("SkuManager", "begin check sku metadata status");
        // 不支持sku holds SKU ids, not metadata, and is used only in the log line and the exception
        // message.
        final Collection 不支持sku = new LinkedList();
        final Collection 待更新元数据sku = new ArrayList();
        final Collection 缓存获取的sku = new ArrayList();
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            SkuMetadata skuMetadata = (SkuMetadata) it.next();
            switch (skuMetadata.getStatusCode()) {
                case OK:
                    if (SkuManager2.isRetired(skuMetadata, this.settings.checkRetired)) {
                        缓存获取的sku.add(skuMetadata);
                        break;
                    } else {
                        待更新元数据sku.add(skuMetadata);
                        break;
                    }
                case NOT_FOUND:
                    不支持sku.add(skuMetadata.getSkuId());
                    break;
                case NOT_SUPPORT:
                    // One unsupported SKU fails the request even if the others are fine. Nothing
                    // has been marked deleted yet, because marking happens after the loop.
                    throw new YMKNetworkAPI.TemplateNotSupportException(skuMetadata.toString());
                default:
                    break;
            }
        }
        ConsultationModeUnit.log("SkuManager", "finish check sku metadata status");
        if (!不支持sku.isEmpty()) {
            Log.e("SkuManager.RequestSkuTask", "sku not found: " + 不支持sku);
            // With failOnNotFound false, the missing ids are only logged and the rest of the
            // result is kept. Both create and the builder default set it to true.
            if (this.settings.failOnNotFound) {
                throw new YMKNetworkAPI.TemplateNotFoundException(不支持sku.toString());
            }
        }
        // Retired SKUs are marked deleted by id under the request language and left out of the
        // returned list.
        if (!CollectionUtils.isEmpty(缓存获取的sku)) {
            SkuManager2.markDeleted(ImmutableList.copyOf(Collections2.transform(缓存获取的sku, SkuMetadata::getSkuId)), this.settings.language);
        }
        ConsultationModeUnit.log("SkuManager", "return sku metadata and wrap in Result");
        // This can be an empty list when every SKU was retired or not found. Unlike an empty
        // input, it still counts as a success.
        return new SkuResult<Collection<SkuMetadata>>(待更新元数据sku);
    }

    @Override
    public boolean isCanceled() {
        // In the generic flow the manager-wide ignoreGenericSkuDownload flag also counts as
        // canceled. Setting that flag stops a running generic query at its next check, without
        // anyone calling cancel.
        boolean ignoreCancelDownloadSkuInGenericFlow = settings.isGeneric && SkuManager2.getInstance().ignoreGenericSkuDownload.get();
        ConsultationModeUnit.log("SkuManager", "check canceled=" + canceled + ", ignoreGenericSkuDownload=" + ignoreCancelDownloadSkuInGenericFlow);
        return canceled || ignoreCancelDownloadSkuInGenericFlow;
    }

    /**
     * Only sets the flag. Generic work in flight stops at the next checkCanceled in
     * SkuMetadataQuery; the non-generic sources are not given this task to poll.
     */
    public void cancel() {
        ConsultationModeUnit.log("SkuManager", "cancel request sku metadata!", new NotAnError());
        canceled = true;
    }

    /**
     * Builds a generic task at NORMAL priority, with retired checks off and missing SKUs failing
     * the request. The second argument becomes the language and the fourth becomes the region. The
     * brand id comes from the quick launch state and the secret ids from the SkuManager2 instance.
     */
    static RequestSkuTask create(ApiResponse statusResponse, String brandId, boolean checkLanguageChange, String brandSkuLocalPath) {
        RequestSettings.RequestSettingsBuilder builder = new RequestSettings.RequestSettingsBuilder()
                .setStatusResponse(statusResponse)
                .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                .setGeneric(true)
                .setConsultationMode(ConsultationModeUnit.isConsultationMode())
                .setCheckRetired(false)
                .setBrandId(QuickLaunchPreferenceHelper.QuickLaunchState.getBrandId())
                .setSecretIds(SkuManager2.getInstance().secretIds)
                .setLanguage(brandId)
                .setFailOnNotFound(true)
                .setCheckLanguageChange(checkLanguageChange)
                .setRegion(brandSkuLocalPath);
        return new RequestSkuTask(builder.build());
    }

    /**
     * The successful output of requestSkus: the kept metadata together with the language it was
     * requested in.
     */
    static final class SkuListData {

        final String language;
        final Collection<SkuMetadata> skus;

        private SkuListData(final String language, Collection<SkuMetadata> skus) {
            this.language = language;
            this.skus = skus;
        }
    }

    /**
     * Immutable snapshot of a request. Collections are stored as given, so a caller that later
     * changes one also changes what the snapshot sees.
     */
    public static final class RequestSettings {
        public final Collection<String> secretIds;
        public final Collection<String> skuIds;
        public final Collection<String> additionalIds;
        public final boolean isGeneric;
        public final boolean checkRetired;
        public final boolean failOnNotFound;
        public final boolean extraOption;
        public final boolean secondaryOption;
        public final NetworkTaskManager.TaskPriority priority;
        public final String brandId;
        public final String language;
        public final boolean checkLanguageChange;
        public final boolean querySkuList;
        public final boolean consultationMode;
        public final ApiResponse statusResponse;
        public final String region;
        public final String action;

        private RequestSettings(final RequestSettingsBuilder builder) {
            statusResponse = builder.statusResponse;
            brandId = builder.brandId;
            secretIds = builder.secretIds;
            skuIds = builder.skuIds;
            additionalIds = builder.additionalIds;
            isGeneric = builder.isGeneric;
            checkRetired = builder.checkRetired;
            failOnNotFound = builder.failOnNotFound;
            extraOption = builder.extraOption;
            secondaryOption = builder.secondaryOption;
            priority = builder.priority;
            language = builder.language;
            checkLanguageChange = builder.checkLanguageChange;
            querySkuList = builder.querySkuList;
            consultationMode = builder.consultationMode;
            region = builder.region;
            action = builder. action;
        }


        /**
         * Defaults are an empty brand id and empty id collections, failOnNotFound true, NORMAL
         * priority and action DOWNLOAD. The region is resolved when the builder is created, and
         * the status response and language are left unset.
         */
        public static final class RequestSettingsBuilder {

            private ApiResponse statusResponse;
            private String brandId = "";
            private Collection<String> secretIds = Collections.emptySet();
            private Collection<String> skuIds = Collections.emptySet();
            private Collection<String> additionalIds = Collections.emptySet();
            private boolean isGeneric;
            private boolean checkRetired;
            private boolean failOnNotFound = true;
            private boolean extraOption;
            private boolean secondaryOption;
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
            private String language;
            private boolean checkLanguageChange;
            private boolean querySkuList;
            private boolean consultationMode;
            /**
             * Resolved once per builder. The copy constructor overwrites it with the source
             * settings' region.
             */
            private String region = RegionUtils.resolveRegionCode();
            private String action = "DOWNLOAD";

            RequestSettingsBuilder() {
            }

            /**
             * Copies every field, so a caller can change a single setting and build a new snapshot
             * without touching the original. requestSkuMetadata does this with skuIds.
             */
            RequestSettingsBuilder(final RequestSettings settings) {
                this.statusResponse = settings.statusResponse;
                this.brandId = settings.brandId;
                this.secretIds = settings.secretIds;
                this.skuIds = settings.skuIds;
                this.additionalIds = settings.additionalIds;
                this.isGeneric = settings.isGeneric;
                this.checkRetired = settings.checkRetired;
                this.failOnNotFound = settings.failOnNotFound;
                this.extraOption = settings.extraOption;
                this.secondaryOption = settings.secondaryOption;
                this.priority = settings.priority;
                this.language = settings.language;
                this.checkLanguageChange = settings.checkLanguageChange;
                this.querySkuList = settings.querySkuList;
                this.consultationMode = settings.consultationMode;
                this.region = settings.region;
                this.action = settings.action;
            }

            RequestSettingsBuilder setStatusResponse(final ApiResponse statusResponse) {
                this.statusResponse = statusResponse;
                return this;
            }

            RequestSettingsBuilder setBrandId(final String brandId) {
                this.brandId = brandId;
                return this;
            }

            RequestSettingsBuilder setSecretIds(final Collection<String> secretIds) {
                this.secretIds = secretIds;
                return this;
            }

            RequestSettingsBuilder setSkuIds(final Collection<String> skuIds) {
                this.skuIds = skuIds;
                return this;
            }

            RequestSettingsBuilder setAdditionalIds(final Collection<String> additionalIds) {
                this.additionalIds = additionalIds;
                return this;
            }

            RequestSettingsBuilder setGeneric(final boolean isGeneric) {
                this.isGeneric = isGeneric;
                return this;
            }

            RequestSettingsBuilder setCheckRetired(final boolean checkRetired) {
                this.checkRetired = checkRetired;
                return this;
            }

            RequestSettingsBuilder setFailOnNotFound(final boolean failOnNotFound) {
                this.failOnNotFound = failOnNotFound;
                return this;
            }

            RequestSettingsBuilder setExtraOption(final boolean extraOption) {
                this.extraOption = extraOption;
                return this;
            }

            RequestSettingsBuilder setPriority(final NetworkTaskManager.TaskPriority priority) {
                this.priority = priority;
                return this;
            }

            RequestSettingsBuilder setSecondaryOption(final boolean secondaryOption) {
                this.secondaryOption = secondaryOption;
                return this;
            }

            RequestSettingsBuilder setLanguage(final String language) {
                this.language = language;
                return this;
            }

            RequestSettingsBuilder setCheckLanguageChange(final boolean checkLanguageChange) {
                this.checkLanguageChange = checkLanguageChange;
                return this;
            }

            RequestSettingsBuilder setQuerySkuList(final boolean querySkuList) {
                this.querySkuList = querySkuList;
                return this;
            }

            RequestSettingsBuilder setConsultationMode(final boolean consultationMode) {
                this.consultationMode = consultationMode;
                return this;
            }

            RequestSettingsBuilder setRegion(final String region) {
                this.region = region;
                return this;
            }

            public  RequestSettingsBuilder setAction(final String action) {
                this.action = action;
                return this;
            }

            RequestSettings build() {
                return new RequestSettings(this);
            }
        }
    }
}
