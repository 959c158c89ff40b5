/*
 * Keeps an in-memory set of promoted makeup collections, loaded from two periodic cache entries
 * that are refreshed over the network. prepareCollections first refreshes those entries when the
 * metadata entry has expired. The refresh fetches a sync list, splits its guids into batches of
 * 30, requests the store items of each batch, and writes both JSON strings together. It then reads
 * the strings back, parses the guids and payloads, and loads metadata for every sub-item.
 * commitCollections clears and refills the three static collections under the shared lock, and a
 * failure anywhere in the load clears them instead.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SyncListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.DataHandlers;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class IAPPromotionHelper {
    /**
     * Metadata of collection sub-items keyed by each item's own guid, filled from toMetadataMap;
     * getMetadata falls back to EMPTY for keys not present here.
     */
    private static final Map<String, MakeupItemMetadata> metadataByGuid = new ConcurrentHashMap();
    /**
     * Every payload parsed from the cached metadata JSON; readers expose only those whose
     * collectionGUID also appears in collectionGuids.
     */
    private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList();
    /**
     * Guids from the cached sync list; a payload counts as a collection only when its
     * collectionGUID is in this list.
     */
    private static final Collection<String> collectionGuids = new CopyOnWriteArrayList();
    /**
     * Guards the clear-and-refill in commitCollections and the reset in resetOnError; the public
     * readers take it too.
     */
    private static final Object lock = new Object();

    /**
     * Collections2.filter returns a live view over payloads rather than a copy, so the listing
     * reflects later refills of the static list.
     */
    static IAPListingHelper.CombinedListing getCachedCollections() {
        synchronized (lock) {
            Collection<IAPWebStoreHelper.Payload> collection = Collections2.filter(payloads, p ->
                    isCollectionPayload(p));
            return new IAPListingHelper.CombinedListing(collection, metadataByGuid);
        }
    }

    private static boolean isCollectionPayload(final IAPWebStoreHelper.Payload payload) {
        return payload != null && collectionGuids.contains(payload.collectionGUID);
    }

    /**
     * Both the filter and the transform are lazy views, so each ListingItem is built when the
     * result is iterated, always with the flag set to true.
     */
    public static Collection<IAPListingHelper.ListingItem> getCollectionItems() {
        synchronized (lock) {
            return Collections2.transform(
                    Collections2.filter(payloads, p -> isCollectionPayloadVisible(p)),
                    p -> toCollectionItem(p)
            );
        }
    }

    private static boolean isCollectionPayloadVisible(final IAPWebStoreHelper.Payload payload) {
        return payload != null && collectionGuids.contains(payload.collectionGUID);
    }

    private static IAPListingHelper.ListingItem toCollectionItem(final IAPWebStoreHelper.Payload payload) {
        return new IAPListingHelper.ListingItem(payload, true);
    }

    /**
     * Never returns null: a guid that was not loaded, or was cleared by a failed load, yields
     * MakeupItemMetadata.EMPTY.
     */
    public static MakeupItemMetadata getMetadata(final String guid) {
        synchronized (lock) {
            MakeupItemMetadata metadata = metadataByGuid.get(guid);
            return (metadata != null) ? metadata : MakeupItemMetadata.EMPTY;
        }
    }

    /**
     * For the China store nothing is fetched or loaded, so the collections keep whatever they
     * already hold. Otherwise an error in the fetch ends the chain and skips the load, while
     * errors inside loadCollections are swallowed there.
     */
    public static Completable prepareCollections() {
        return StoreProvider.CURRENT.isChina() ? Completable.complete()
                : fetchMakeupCollection().andThen(loadCollections());

    }

    private static Completable fetchMakeupCollection() {

        // Only the metadata entry's expiry is checked; cacheCollectionResult writes both entries
        // together, so the two are refreshed as a pair.
        if (!PeriodicCache.TOP_N_MAKEUP_COLLECTION_METADATA.isExpired()) {
            return Completable.complete();
        }

        // Carries the JSON produced by the first stage to the final stage of this one request, so
        // that both strings can be written together.
        final CollectionRequestState state = new CollectionRequestState();

        // Example: a sync list of 75 guids gives batches of 30, 30 and 15, so three template-list
        // requests run. toList gathers their responses, possibly out of batch order, into one list
        // for cacheCollectionResult.
        return new MakeupApi.FetchConfig()
                .setStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).toObservable()
                .flattenAsObservable(response -> extractGuidPartitions(state, response))
                .flatMap(list -> fetchItemsByGuids(list))
                .toList()
                .doOnSuccess(list -> cacheCollectionResult(state, list))
                .doOnError(e -> logCollectionFailure(e))
                .ignoreElement();

    }

    private static Iterable<List<String>> extractGuidPartitions(final CollectionRequestState state, final SyncListResponse response) throws Exception {
        // The whole response is stored as JSON so that parseCollectionGuids can later rebuild the
        // guid list from the cache.
        state.responseJson = JsonUtils.GSON.toJson(response);
        final List<String> guids = new ArrayList<>();
        for (SyncListResponse.SyncEntry syncEntry : response.getResults()) {
            guids.add(syncEntry.guid);
        }
        // Lists.partition returns consecutive sublists with only the last one shorter. An empty
        // sync list gives no batches, so toList emits an empty list and nothing is cached.
        return Lists.partition(guids, 30);
    }

    private static Observable<StoreItemListResponse> fetchItemsByGuids(final List<String> list) throws Exception {
        return new MakeupApi.FetchTemplateList(list).toObservable().toObservable();
    }

    private static void cacheCollectionResult(final CollectionRequestState state, final List list) throws Exception {
        Log.d("IAPPromotionHelper", "makeup collection success " + list);
        // With an empty result guidsJson stays null, so the check below skips every cache write.
        if (!CollectionUtils.isEmpty(list)) {
            state.guidsJson = JsonUtils.GSON.toJson(list);
        }

        // Both entries are written only when both strings exist, so parseCollectionGuids and
        // parsePayloads always read data from the same fetch.
        if (!(TextUtils.isEmpty(state.responseJson) || TextUtils.isEmpty(state.guidsJson))) {
            PeriodicCache.TOP_N_MAKEUP_COLLECTION.put(state.responseJson);
            PeriodicCache.TOP_N_MAKEUP_COLLECTION.invalidate();
            PeriodicCache.TOP_N_MAKEUP_COLLECTION_METADATA.put(state.guidsJson);
            PeriodicCache.TOP_N_MAKEUP_COLLECTION_METADATA.invalidate();
        }

    }

    private static void logCollectionFailure(final Throwable e) throws Exception {
        Log.d("IAPPromotionHelper", "makeup collection failed ", e);
    }

    /**
     * Callers hold the lock; this method does not take it itself.
     */
    private static void clearCaches() {
        metadataByGuid.clear();
        payloads.clear();
        collectionGuids.clear();
    }

    /**
     * Adds without clearing; commitCollections runs clearCaches first, so the new data replaces
     * the old rather than merging with it.
     */
    private static void storeCollections(
            final List<IAPWebStoreHelper.Payload> collectionPayloads,
            final List<String> guids,
            final Map<String, MakeupItemMetadata> metaMap) {
        metadataByGuid.putAll(metaMap);
        payloads.addAll(collectionPayloads);
        collectionGuids.addAll(guids);
    }

    /**
     * Each flatMap passes along only its own output, so the guids from the first stage and the
     * payloads from the second are captured in these lists for commitCollections. onErrorComplete
     * turns any failure, after resetOnError has cleared the caches, into normal completion.
     */
    private static Completable loadCollections() {
        final List<IAPWebStoreHelper.Payload> collectionPayloads = new CopyOnWriteArrayList<>();
        final List<String> guids = new CopyOnWriteArrayList<>();
        return loadCollectionGuids()
                .doOnSuccess(guids::addAll)
                .flatMap(list -> loadPayloadSingle(list))
                .doOnSuccess(collectionPayloads::addAll)
                .flatMap(list -> loadMetadataMap(list))
                .doOnSuccess(map -> commitCollections(collectionPayloads, guids, map))
                .doOnError(e -> resetOnError(e))
                .ignoreElement()
                .onErrorComplete();
    }

    /**
     * The guid list is ignored: payloads come from the metadata cache entry whatever guids were
     * parsed.
     */
    private static SingleSource<List<IAPWebStoreHelper.Payload>> loadPayloadSingle(final List<String> list) throws Exception {
        return loadPayloads();
    }

    /**
     * Clearing and refilling happen under one lock, so lock holders never see the collections half
     * cleared.
     */
    private static void commitCollections(
            final List<IAPWebStoreHelper.Payload> collectionPayloads,
            final List<String> guids,
            final Map<String, MakeupItemMetadata> metaMap) throws Exception {
        synchronized (lock) {
            clearCaches();
            storeCollections(collectionPayloads, guids, metaMap);
        }
    }

    private static void resetOnError(final Throwable e) throws Exception {
        synchronized (lock) {
            clearCaches();
        }
    }

    private static Single<List<String>> loadCollectionGuids() {
        // fromCallable defers the cache read until subscription. If getString returns null, RxJava
        // reports a NullPointerException, which ends in resetOnError.
        return Single.fromCallable(PeriodicCache.TOP_N_MAKEUP_COLLECTION::getString)
                .map(s -> parseCollectionGuids(s));
    }

    private static final class CollectionRequestState {
        private String responseJson;
        private String guidsJson;
    }

    private static List<String> parseCollectionGuids(final String s) throws Exception {
        // The anonymous TypeToken subclass captures the full generic type for Gson.
        Type type = new TypeToken<SyncListResponse>() {
        }.getType();
        SyncListResponse response = JsonUtils.GSON.fromJson(s, type);
        final List<String> guids = new ArrayList<>();
        for (SyncListResponse.SyncEntry syncEntry : response.getResults()) {
            guids.add(syncEntry.guid);
        }
        return guids;
    }

    private static Single<List<IAPWebStoreHelper.Payload>> loadPayloads() {
        return Single.fromCallable(PeriodicCache.TOP_N_MAKEUP_COLLECTION_METADATA::getString)
                .map(s -> parsePayloads(s));
    }

    private static List<IAPWebStoreHelper.Payload> parsePayloads(final String s) throws Exception {
        List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();

        Type type = new TypeToken<List<StoreItemListResponse>>() {
        }.getType();
        // Flattens the results of every stored batch response into one list, keeping batch order
        // and each batch's item order.
        for (StoreItemListResponse responses : (List<StoreItemListResponse>) JsonUtils.GSON.fromJson(s, type)) {
            for (StoreItemListResponse.StoreItem item : responses.getResult()) {
                payloads.add(item.payload);
            }
        }
        return payloads;
    }

    /**
     * Collects every sub-item guid across all payloads, loads their metadata, and rejects the load
     * if none came back or any item has state 2. It then keys the rest by guid.
     */
    private static Single<Map<String, MakeupItemMetadata>> loadMetadataMap(final List<IAPWebStoreHelper.Payload> collectionPayloads) {
        return Single.fromCallable(() -> copyPayloads(collectionPayloads))
                .map(list -> extractSubItemGuids(list))
                .flatMap(list -> loadMetadataSingle(list))
                .doOnSuccess(list -> validateMetadata(list))
                .map(list -> toMetadataMap(list));
    }

    private static List<IAPWebStoreHelper.Payload> copyPayloads(final List<IAPWebStoreHelper.Payload> collectionPayloads) throws Exception {
        // Works on a snapshot, so later writes to the caller's list do not affect the guid
        // extraction.
        return new ArrayList<>(collectionPayloads);
    }

    private static List<String> extractSubItemGuids(final List<IAPWebStoreHelper.Payload> list) throws Exception {
        final List<IAPWebStoreHelper.SubItemInfo> list2 = new ArrayList<>();
        for (IAPWebStoreHelper.Payload holder : (List<IAPWebStoreHelper.Payload>) list) {
            list2.addAll(holder.subItems);
        }
        // Lists.transform is lazy; a null sub-item maps to an empty-string guid rather than
        // failing.
        return Lists.transform(list2, p -> getSubItemGuid(p));
    }

    private static String getSubItemGuid(final IAPWebStoreHelper.SubItemInfo p) {
        return (p != null) ? p.guid : "";
    }

    private static SingleSource<List<MakeupItemMetadata>> loadMetadataSingle(final List<String> list) throws Exception {
        // Cached metadata is tried first; only if that future fails are the same guids requested
        // from the network.
        return Single.fromFuture(new DataHandlers.MakeupItemMetadataStrategy(list).loadCached())
                .onErrorResumeNext(new MakeupApi.FetchMakeupByGuids(list, false, true).toObservable());
    }

    /**
     * Either exception aborts the load, and resetOnError then clears every collection, so one
     * outdated item drops all promoted collections.
     */
    private static void validateMetadata(final List<MakeupItemMetadata> list) throws Exception {
        if (CollectionUtils.isEmpty(list)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
        }
        for (MakeupItemMetadata metadata : (List<MakeupItemMetadata>) list) {
            if (metadata.getState() == 2) {
                throw new YMKNetworkAPI.TemplateVersionTooLowException();
            }
        }
    }

    private static Map<String, MakeupItemMetadata> toMetadataMap(final List<MakeupItemMetadata> list) throws Exception {
        Map<String, MakeupItemMetadata> metaMap = new HashMap<>();
        for (MakeupItemMetadata metadata : (List<MakeupItemMetadata>) list) {
            // If two items share a guid, the later one in the list replaces the earlier.
            metaMap.put(metadata.getGuid(), metadata);
        }
        return metaMap;
    }
}
