/*
 * Decides whether requested sku metadata is answered from the local metadata store or from a
 * network GetSkusResponse. Each getMetadata enables the cache config according to a staleness
 * check in SkuMetadataManager. Each loadCached answers from stored metadata only when every
 * requested sku is found, and otherwise returns a failed future. Each convert stores the
 * response's skus, unless the request region is an ignored device, and returns the response
 * metadata. SkuTreeByTypeDataHandler reports the config of a sku tree provider's cache, and
 * SkuCacheBuilder and SkuCacheResult carry metadata with a forced-refresh flag and filter ids.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.cache.CacheProviders2.CacheConfig;
import com.pf.common.cache.CacheProviders2.CacheConfig.CacheConfigBuilder;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku.SkuTreeResponse.SkuItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.RequestSkuTask.RequestSettings;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.DataHandlers;

/**
 * Cache strategies and data handlers for sku requests. Cached skus are used when all requested ones are present.
 */
public final class SkuCacheTasks {


    // Loads the skus of the given ids
    public static final class SkuIdsCacheStrategy extends CacheStrategies.AbstractCacheSource<SkuCacheResult, GetSkusResponse> {

        /**
         * Its size is the number of non-null stored metadata that loadCached must find to report a
         * hit.
         */
        private final Collection<String> skuIds;
        private final RequestSettings request;


        public SkuIdsCacheStrategy(Collection<String> skuIds, RequestSettings request) {
            this.skuIds = Preconditions2.checkNotNull(skuIds);
            this.request = Preconditions2.checkNotNull(request);
        }

        @Override
        public CacheConfig getMetadata() {
            // The config is enabled exactly when SkuMetadataManager.needsUpdate() returns true.
            boolean isStale = SkuMetadataManager.needsUpdate();
            return new CacheConfigBuilder().setEnabled(isStale).build();
        }

        @Override
        public ListenableFuture<SkuCacheResult> loadCached() {
            // Guava's filter gives a view without null entries, so an id with no stored metadata
            // lowers the count; for example, with 3 ids and 2 found, the size is 2, not 3.
            @SuppressWarnings("ConstantConditions")
            Collection<SkuMetadata> result = Collections2.filter(SkuMetadataManager.getSkuMetadatas(skuIds, request.language), Predicates.notNull());
            // The empty check also covers an empty id list: no ids give an empty result, which is
            // a cache miss rather than an empty success.
            if (CollectionUtils.isEmpty(result) || result.size() != skuIds.size()) {
                return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
            } else {
                // Wrapped with the builder defaults: no filter ids and forceRefresh false.
                return Futures.immediateFuture(new SkuCacheBuilder(result).build());
            }
        }

        @Override
        public SkuCacheResult convert(GetSkusResponse response) {
            // The result comes from the response alone, so it is the same whether or not the store
            // below happens.
            SkuCacheBuilder result = new SkuCacheBuilder(response.getSkuMetadatas());
            // For an ignored device region nothing is stored, so a later loadCached for these ids
            // still misses.
            if (!SkuManager2.isIgnoredDevice(request.region)) {
                // An empty set is passed as the additional ids, unlike SkuListCacheStrategy, which
                // passes request.additionalIds.
                SkuMetadataManager.updateAllSkuMetadata(response.getSkus(), Collections.emptySet(), request);
            }
            return result.build();
        }

    }

    // Loads the skus of the given sku tree items
    public static final class SkuCollectionCacheStrategy extends CacheStrategies.AbstractCacheSource<Collection<SkuMetadata>, GetSkusResponse> {

        /**
         * Only each item's sku GUID is used, for the lookup in loadCached.
         */
        private final Collection<SkuItem> metadataSources;
        private final RequestSettings request;

        public SkuCollectionCacheStrategy(Collection<SkuItem> source, RequestSettings request) {
            this.metadataSources = Preconditions2.checkNotNull(source);
            this.request = Preconditions2.checkNotNull(request);
        }

        @Override
        public CacheConfig getMetadata() {
            // Staleness here is checked for these items and this language, not through the global
            // needsUpdate.
            boolean isStale = SkuMetadataManager.needsSkuUpdate(metadataSources, request.language);
            return new CacheConfigBuilder().setEnabled(isStale).build();
        }

        /**
         * A null item fails this check only when the lazy transformed view is iterated by the
         * lookup.
         */
        private static String skuGuid(SkuItem v) {
            return Preconditions2.checkNotNull(v).getSkuGuid();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> loadCached() {
            @SuppressWarnings("ConstantConditions")
            Collection<SkuMetadata> result = Collections2.filter(SkuMetadataManager.getSkuMetadatas(Collections2.transform(metadataSources, SkuCollectionCacheStrategy::skuGuid), request.language), Predicates.notNull());
            // The found count is compared with the item count, so one missing sku turns the whole
            // answer into a miss.
            if (CollectionUtils.isEmpty(result) || result.size() != metadataSources.size()) {
                return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
            } else {
                return Futures.immediateFuture(result);
            }
        }

        @Override
        public Collection<SkuMetadata> convert(GetSkusResponse response) {
            if (!SkuManager2.isIgnoredDevice(request.region)) {
                SkuMetadataManager.updateAllSkuMetadata(response.getSkus(), Collections.emptySet(), request);
            }
            // Response metadata is returned whether or not it was stored.
            return response.getSkuMetadatas();
        }

    }

    /**
     * Loads the valid stored skus of request.skuIds one at a time, in request order.
     */
    public static final class SkuListCacheStrategy extends CacheStrategies.AbstractCacheSource<Collection<SkuMetadata>, GetSkusResponse> {

        private final RequestSettings request;


        public SkuListCacheStrategy(RequestSettings request) {
            this.request = Preconditions2.checkNotNull(request);
        }


        @Override
        public CacheConfig getMetadata() {
            boolean isStale = SkuMetadataManager.needsUpdate();
            return new CacheConfigBuilder().setEnabled(isStale).build();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> loadCached() {

            // While an update is needed, this is a miss before any lookup is made.
            if (SkuMetadataManager.needsUpdate()) {
                return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
            }

            List<SkuMetadata> skuMetadatas = new ArrayList<>();
            // Stops at the first id without a valid sku: for ids [a, b, c] with b missing, the
            // list holds only a, size 1 against 3, so it misses.
            for (String id : request.skuIds) {
                SkuMetadata sku = SkuMetadataManager.getValidSku(id, request.language);
                if (sku == null) {
                    break;
                }
                skuMetadatas.add(sku);
            }
            // An empty request.skuIds succeeds at once with an empty list, unlike the other two
            // strategies.
            if (skuMetadatas.size() == request.skuIds.size()) {
                return Futures.immediateFuture(skuMetadatas);
            }
            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }

        @Override
        public Collection<SkuMetadata> convert(GetSkusResponse response) {
            if (!SkuManager2.isIgnoredDevice(request.region)) {
                // Unlike the other strategies, this passes request.additionalIds to the store.
                SkuMetadataManager.updateAllSkuMetadata(response.getSkus(), request.additionalIds, request);
            }
            return response.getSkuMetadatas();
        }

    }


    public static final class SkuTreeByTypeDataHandler extends DataHandlers.CachedHandlerBase<SkuTreeResponse, SkuTreeResponse> {

        public SkuTreeByTypeDataHandler(ApiResponse rawRequest, String type, RequestSettings requestSettings) {
            super(SkuMetadataManager.SkuTreeProvider.create(rawRequest, type, requestSettings));
        }

        @Override
        public CacheConfig getMetadata() {
            // The provider cache's config is returned unchanged; the log prints only its enabled
            // flag.
            CacheConfig config = provider.getCache().getConfig();
            Log.d("GetSkuTreeByTypeDataHandler", "is sku tree expired " + config.enabled);
            return config;
        }
    }


    static final class SkuCacheBuilder {

        /**
         * The default keeps filterIds non-null when withFilterIds is never called.
         */
        private Collection<String> filterIds = Collections.emptyList();

        private boolean forceRefresh;
        private final Collection<SkuMetadata> metadatas;

        SkuCacheBuilder(Collection<SkuMetadata> metadatas) {
            this.metadatas = Preconditions2.checkNotNull(metadatas);
        }


        SkuCacheBuilder markForcedRefresh() {
            this.forceRefresh = true;
            return this;
        }

        SkuCacheBuilder withFilterIds(Collection<String> ids) {
            // ImmutableList.copyOf takes a snapshot, so later changes to ids do not reach the
            // result, and it throws on null elements.
            this.filterIds = ImmutableList.copyOf(ids);
            return this;
        }

        SkuCacheResult build() {
            return new SkuCacheResult(this);
        }
    }

    public static final class SkuCacheResult {

        final Collection<SkuMetadata> metadatas;
        final boolean forceRefresh;
        final Collection<String> filterIds;

        /**
         * The constructor is private, so results are created only through SkuCacheBuilder.build.
         */
        private SkuCacheResult(SkuCacheBuilder builder) {
            this.metadatas = builder.metadatas;
            this.forceRefresh = builder.forceRefresh;
            this.filterIds = builder.filterIds;
        }
    }

}
