/*
 * Keeps a lock-guarded in-memory cache of shop items, web-store payloads and makeup metadata for
 * promoted makeup collections, rebuilt from two periodic cache strings. refreshAll first fetches
 * the collection from the network when its metadata entry has expired, fetches store items for its
 * GUIDs in batches, and writes the raw response and the serialized batch results back to those
 * caches. loadAll then parses both strings, resolves every payload's sub-item GUIDs to metadata,
 * and replaces all three collections at once under the lock. Readers take the same lock and keep
 * only payloads whose collection GUID belongs to a cached shop item. When the current store is
 * China, the public entry points do nothing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ShopTheLookResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.DataHandlers;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class IAPInplaceHelper
{
    /**
     * Keyed by each metadata's own GUID, which getMetadata looks up by sub-item id.
     */
    private static final Map<String, MakeupItemMetadata> metadataCache = new ConcurrentHashMap<>();
    private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
    private static final Collection<ShopItem> shopItems = new CopyOnWriteArrayList<>();

    /**
     * Guards the three collections as one unit, so a reader never sees the state between
     * commitLoad's clear and its refill.
     */
    private static final Object lock = new Object();

    /**
     * Collects the GUID of every cached shop item and pairs the matching payloads with the shared
     * metadata map. Guava's filter returns a live view and the map is passed by reference, so the
     * listing reflects later cache changes made after the lock is released.
     */
    static IAPListingHelper.CombinedListing buildListing()
    {
        synchronized (lock) {
            Collection<String> collectionIds = new ArrayList<>();
            for (ShopItem shopItem : shopItems) {
                collectionIds.add(shopItem.getGuid());
            }

            Collection<IAPWebStoreHelper.Payload> filtered = Collections2.filter(payloads, payload -> isPayloadInCollectionIds(collectionIds, payload));
            return new IAPListingHelper.CombinedListing(filtered, metadataCache);
        }
    }

    private static boolean isPayloadInCollectionIds(Collection<String> collectionIds, @Nullable IAPWebStoreHelper.Payload payload)
    {
        return payload != null && collectionIds.contains(payload.collectionGUID);
    }

    /**
     * Like buildListing, but only shop items whose promotion place string equals the requested
     * type name count, and each match becomes a ListingItem marked selected. For example, with
     * shop item A placed as natural and B as costume, PROMOTE_NATURAL yields only A's payloads.
     * Filter and transform are lazy views, so the predicate and the wrapping run when the result
     * is iterated, outside the lock.
     */
    public static Collection<IAPListingHelper.ListingItem> getPromotedListings(@Nonnull final ShopItem.PromotionPlace promotionPlace)
    {
        synchronized (lock) {

            Collection<String> collectionIds = new ArrayList<>();
            for (ShopItem shopItem : shopItems) {

                if (TextUtils.equals(promotionPlace.getTypeName(), shopItem.getPromotionPlace())) {
                    collectionIds.add(shopItem.getGuid());
                }
            }

            return Collections2.transform(Collections2.filter(payloads, payload -> isPayloadInCollection(collectionIds, payload)), payload -> toListingItem(payload));
        }
    }

    private static boolean isPayloadInCollection(Collection<String> collectionIds, @Nullable IAPWebStoreHelper.Payload payload)
    {
        return payload != null && collectionIds.contains(payload.collectionGUID);
    }

    private static IAPListingHelper.ListingItem toListingItem(IAPWebStoreHelper.Payload payload)
    {
        return new IAPListingHelper.ListingItem(payload, true);
    }

    /**
     * Unknown ids yield MakeupItemMetadata.EMPTY, so callers never get null.
     */
    public static MakeupItemMetadata getMetadata(String subItemId)
    {
        synchronized (lock) {
            MakeupItemMetadata metadata = metadataCache.get(subItemId);
            return (metadata != null) ? metadata : MakeupItemMetadata.EMPTY;
        }
    }

    /**
     * Never touches the network. It only rebuilds the in-memory cache from what refreshAll stored
     * earlier, and the work runs on the io scheduler.
     */
    public static Completable prepareCollections()
    {
        if (StoreProvider.CURRENT.isChina()) {
            return Completable.complete();
        }

        // The caches are filled from the stored strings only when the metadata entry is not expired
        // and holds a non-empty string. Otherwise they are emptied.
        if (PeriodicCache.INPLACE_MAKEUP_COLLECTION_METADATA.isExpired() || TextUtils.isEmpty(PeriodicCache.INPLACE_MAKEUP_COLLECTION_METADATA.getString())) {
            synchronized (lock) {
                clearCache();
            }
            return Completable.complete();
        }

        return loadAll().subscribeOn(Schedulers.io());
    }

    /**
     * andThen starts loadAll only after the fetch completes. A fetch error is logged but still
     * propagates, which skips the load, while loadAll itself always completes.
     */
    public static Completable refreshAll()
    {
        if (StoreProvider.CURRENT.isChina()) {
            return Completable.complete();
        }
        return fetchMakeupCollection().andThen(loadAll());
    }

    private static Completable fetchMakeupCollection()
    {
        // No request is made unless the metadata cache entry has expired.
        if (!PeriodicCache.INPLACE_MAKEUP_COLLECTION_METADATA.isExpired()) {
            return Completable.complete();
        }

        // One holder per call carries the raw response JSON from the first stage to the save
        // stage, since the two run in separate operators.
        final CollectionSnapshot snapshot = new CollectionSnapshot();

        // flatMap merges the batch requests, so the order of the collected list need not follow
        // the batch order.
        return new MakeupApi.FetchLookBannerAd(PeriodicCache.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE, "MakeupCollection", true, true).toObservable()
                .flattenAsObservable((Function<ShopTheLookResponse,Iterable<List<String>>>)response -> toShopItemBatches(snapshot, response))
                .flatMap(fetchBatch())
                .toList()
                .doOnSuccess(list -> saveCollectionCache(snapshot, list))
                .doOnError(error -> logCollectionFailure(error))
                .ignoreElement();
    }

    /**
     * Records the response JSON, then maps the shop items to GUIDs and splits them into lists of
     * at most 30. For example, 65 GUIDs give batches of 30, 30 and 5. An empty item list gives no
     * batches, so toList yields an empty list and nothing is saved.
     */
    private static Iterable<List<String>> toShopItemBatches(CollectionSnapshot snapshot, ShopTheLookResponse response) throws Exception {
        snapshot.responseId = response.getJson().toString();
        return Lists.partition(Lists.transform(response.getShopItems(), ShopItem::getGuid), 30);
    }

    @NonNull
    private static Function<List<String>, Observable<StoreItemListResponse>> fetchBatch() {
        return batch -> new MakeupApi.FetchTemplateList(batch).toObservable().toObservable();
    }

    /**
     * Both cache entries are written only when both strings are non-empty. An empty result list
     * leaves serializedMetadata null, so the previously stored values stay as they were.
     */
    private static void saveCollectionCache(CollectionSnapshot snapshot, List<StoreItemListResponse> list) throws Exception {
        Log.d("IAPInplaceHelper", "makeup collection success " + list);

        if (!CollectionUtils.isEmpty(list)) {
            snapshot.serializedMetadata = JsonUtils.GSON.toJson(list);
        }

        if (TextUtils.isEmpty(snapshot.responseId) || TextUtils.isEmpty(snapshot.serializedMetadata)) {
            return;
        }

        PeriodicCache.INPLACE_MAKEUP_COLLECTION.put(snapshot.responseId);
        PeriodicCache.INPLACE_MAKEUP_COLLECTION.invalidate();

        PeriodicCache.INPLACE_MAKEUP_COLLECTION_METADATA.put(snapshot.serializedMetadata);
        PeriodicCache.INPLACE_MAKEUP_COLLECTION_METADATA.invalidate();
    }

    private static void logCollectionFailure(Throwable throwable) throws Exception {
        Log.d("IAPInplaceHelper", "makeup collection failed ", throwable);
    }

    /**
     * Callers must hold the lock.
     */
    private static void clearCache()
    {
        metadataCache.clear();
        payloads.clear();
        shopItems.clear();
    }

    /**
     * Only appends, so commitLoad clears the cache first to avoid duplicates.
     */
    private static void cacheListings(List<IAPWebStoreHelper.Payload> payloads,
                                      List<ShopItem> shopItems,
                                      Map<String, MakeupItemMetadata> metadataMap)
    {
        IAPInplaceHelper.metadataCache.putAll(metadataMap);
        IAPInplaceHelper.payloads.addAll(payloads);
        IAPInplaceHelper.shopItems.addAll(shopItems);
    }

    /**
     * The local lists capture the shop items and payloads, because each flatMap replaces the
     * stream's value with the next stage's result. commitLoad runs only when every stage
     * succeeded. Any failure clears the cache instead, and onErrorComplete swallows the error, so
     * callers always see completion.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Completable loadAll()
    {
        List<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
        List<ShopItem> shopItems = new CopyOnWriteArrayList<>();

        return fetchShopItems()
                .doOnSuccess((Consumer<List<ShopItem>>)shopItems::addAll)
                .flatMap(list -> loadPayloads((List<ShopItem>)list))
                .doOnSuccess((Consumer<List<IAPWebStoreHelper.Payload>>)payloads::addAll)
                .flatMap(list -> fetchMetadata((List<IAPWebStoreHelper.Payload>)list))
                .doOnSuccess(map -> commitLoad(payloads, shopItems, (Map<String, MakeupItemMetadata>)map))
                .doOnError(e -> resetOnError(e))
                .ignoreElement().onErrorComplete();
    }

    @NonNull
    private static SingleSource<List<IAPWebStoreHelper.Payload>> loadPayloads(List<ShopItem> shopItems) throws Exception {
        return fetchPayloads();
    }

    private static void commitLoad(List<IAPWebStoreHelper.Payload> payloads, List<ShopItem> shopItems, Map<String, MakeupItemMetadata> metadataMap) throws Exception {
        synchronized (lock) {
            clearCache();
            cacheListings(payloads, shopItems, metadataMap);
        }
    }

    private static void resetOnError(Throwable e) throws Exception {
        synchronized (lock) {
            clearCache();
        }
    }

    private static Single<List<ShopItem>> fetchShopItems()
    {
        // The string is read lazily at subscription. A null value makes fromCallable fail, which
        // loadAll handles by clearing the cache.
        return Single.fromCallable((Callable<String>) PeriodicCache.INPLACE_MAKEUP_COLLECTION::getString).map(source -> parseShopItems(source));
    }

    private static List<ShopItem> parseShopItems(String source) throws Exception {
        return new ShopTheLookResponse(source).getShopItems();
    }

    private static Single<List<IAPWebStoreHelper.Payload>> fetchPayloads()
    {
        return Single.fromCallable((Callable<String>) PeriodicCache.INPLACE_MAKEUP_COLLECTION_METADATA::getString).map(source -> parsePayloads(source));
    }

    /**
     * Flattens the payloads of all stored batch responses into one list, in response order. If
     * Gson returns null for a missing string, the loop throws, and loadAll treats that as a
     * failure.
     */
    private static List<IAPWebStoreHelper.Payload> parsePayloads(String source) throws Exception {
        List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();

        TypeToken<List<StoreItemListResponse>> type = new TypeToken<List<StoreItemListResponse>>() {};
        List<StoreItemListResponse> responses = JsonUtils.GSON.fromJson(source, type.getType());
        for (StoreItemListResponse response : responses) {
            for (StoreItemListResponse.StoreItem item : response.getResult()) {
                payloads.add(item.payload);
            }
        }

        return payloads;
    }

    @SuppressWarnings("unchecked")
    private static Single<Map<String, MakeupItemMetadata>> fetchMetadata(List<IAPWebStoreHelper.Payload> payloads)
    {
        // Copies the payload list before iterating it.
        return Single.fromCallable(() -> copyToArrayList(payloads))
                .map(payloadsCopy -> collectSubItemGuids(payloadsCopy))
                .flatMap(guids -> fetchTemplates(guids))
                .doOnSuccess(metadataList -> validateLooks((List<MakeupItemMetadata>) metadataList))
                .map(metadataList -> toMetadataMap((List<MakeupItemMetadata>) metadataList));
    }

    private static ArrayList<IAPWebStoreHelper.Payload> copyToArrayList(@NonNull final List<IAPWebStoreHelper.Payload> payloads) throws Exception {
        return new ArrayList<>(payloads);
    }

    @NonNull
    private static List<String> collectSubItemGuids(@NonNull final ArrayList<IAPWebStoreHelper.Payload> payloads) throws Exception {
        List<IAPWebStoreHelper.SubItemInfo> items = new ArrayList<>();
        for (IAPWebStoreHelper.Payload payload : payloads) {
            items.addAll(payload.subItems);
        }

        return Lists.transform(items, subItemInfo -> getGuid(subItemInfo));
    }

    private static String getGuid(IAPWebStoreHelper.SubItemInfo subItemInfo) {
        return Objects.requireNonNull(subItemInfo).guid;
    }

    /**
     * Tries the locally cached metadata future first, and on any error falls back to a network
     * fetch for the same GUIDs. The raw return type is why fetchMetadata casts its results.
     */
    private static SingleSource fetchTemplates(List<String> guids) throws Exception {
        return Single.fromFuture(new DataHandlers.MakeupItemMetadataStrategy(guids).loadCached()).onErrorResumeNext(new MakeupApi.FetchMakeupByGuids(guids, false, true).toObservable());
    }

    /**
     * An empty result throws TemplateNotFoundException, and any entry with state 2 throws
     * TemplateVersionTooLowException. Either one fails the load and clears the cache.
     */
    private static void validateLooks(List<MakeupItemMetadata> metadataList) throws Exception {
        if (CollectionUtils.isEmpty(metadataList)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
        }

        for (MakeupItemMetadata metadata : metadataList) {
            if (metadata.getState() == 2) {
                throw new YMKNetworkAPI.TemplateVersionTooLowException();
            }
        }
    }

    /**
     * On duplicate GUIDs, the later entry in the list wins.
     */
    private static Map<String, MakeupItemMetadata> toMetadataMap(List<MakeupItemMetadata> metadataList) throws Exception {
        final Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();
        for (MakeupItemMetadata metadata : metadataList) {
            metadataMap.put(metadata.getGuid(), metadata);
        }

        return metadataMap;
    }

    /**
     * Mutable holder whose fields are written from stream callbacks during one fetch.
     */
    private static final class CollectionSnapshot
    {
        private String responseId;
        private String serializedMetadata;
    }
}
