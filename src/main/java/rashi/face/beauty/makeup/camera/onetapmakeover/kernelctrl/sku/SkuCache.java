/*
 * Keeps an in-memory cache of SKUs, split into per-type TypeCache buckets. Each bucket holds SKU
 * infos by id and by SKU type, a display order per type, downloaders and pending download streams.
 * TypeCache is an inner class, so one fair ReentrantReadWriteLock guards both the outer map and
 * every bucket. On each read the repository decides which SKU ids are filtered out. Display order
 * is kept in two steps: updateSkuOrder first records the ids, then reorderSkusByType sorts the
 * stored infos by them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

/**
 * Cache for SKUs
 *
 */
final class SkuCache {
    /**
     * Keyed by type. Buckets are created by ensureTypes or getOrCreateTypeCache and are dropped
     * only by clearAll.
     */
    private final Map<String, TypeCache> typeCaches = new HashMap<>();

    /**
     * Fair mode grants the lock in arrival order. The lock is reentrant, so a thread holding the
     * write lock may take it again or take the read lock; the nested calls in this class depend on
     * that.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    /**
     * Queried through isFilteredOut on reads; the constructor rejects null.
     */
    private final SkuManager2 repository;

    SkuCache(SkuManager2 repository) {
        this.repository = Objects.requireNonNull(repository);
    }

    /**
     * Clears each bucket first, which cancels its downloaders, and only then drops the buckets
     * from the map.
     */
    void clearAll() {
        writeLock.lock();
        try {
            for (TypeCache typeCache : typeCaches.values()) {
                typeCache.clear();
            }
            typeCaches.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds an empty bucket for each type not yet present. Existing buckets keep their data, and
     * duplicate types in the input are harmless.
     */
    void ensureTypes(Iterable<String> types) {
        writeLock.lock();
        try {
            for (String type : types) {
                if (!typeCaches.containsKey(type)) {
                    typeCaches.put(type, new TypeCache());
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * ensureTypes takes the write lock again while it is already held here; reentrancy allows
     * this. The returned bucket is never null.
     */
    TypeCache getOrCreateTypeCache(String type) {
        writeLock.lock();
        try {
            if (!typeCaches.containsKey(type)) {
                ensureTypes(Collections.singleton(type));
            }
            return Objects.requireNonNull(typeCaches.get(type));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns null for a type that has not been ensured, unlike getOrCreateTypeCache.
     */
    TypeCache getTypeCache(String type) {
        readLock.lock();
        try {
            return typeCaches.get(type);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Checks every bucket, because a SKU id is not tied to one type in this method. Ids without a
     * downloader are skipped.
     */
    void cancelDownloads(Iterable<String> skuIds) {
        readLock.lock();
        try {
            for (TypeCache typeCache : typeCaches.values()) {
                for (String skuId : skuIds) {
                    SkuDownloader downloader = typeCache.downloaders.get(skuId);
                    if (null != downloader) {
                        downloader.cancelDownloads();
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the same write lock that every method here uses, so a caller holding it excludes all
     * other readers and writers of this cache.
     */
    Lock getWriteLock() {
        return writeLock;
    }

    /**
     * Per-type bucket. skuInfosById is the lookup map; skuInfosByType holds the lists that queries
     * walk and reorderSkusByType sorts; skuOrderByType holds the id order used for that sort.
     */
    final class TypeCache {
        //~ Fields

        private final Map<String, SkuInfo> skuInfosById = new HashMap<>();

        /**
         * Cached SKUs order by SKU type
         */
        private final Map<String, Collection<SkuInfo>> skuInfosByType =
                new HashMap<>();

        /**
         * SKU order by SKU type
         */
        private final Map<String, List<String>> skuOrderByType = new HashMap<>();

        /**
         * One downloader per SKU id. removeSkus and cancelAllDownloads cancel downloaders but
         * leave their entries; only removeDownloader and clear remove them.
         */
        private final Map<String, SkuDownloader> downloaders = new HashMap<>();

        /**
         * Pending download streams keyed by SKU id, kept separately from the downloaders.
         */
        private final Map<String, Observable<SkuResult<String>>> downloads =
                new HashMap<>();

        //~ Getters

        /**
         * Contract: return the cached sku info, null if not existed, deleted (unless ignored) or filtered out.
         *
         * @param skuGuid           The guid of the sku to query.
         * @param ignoreDeletedFlag Flag indicates whether deleted skus are returned too.
         */
        SkuInfo getSkuInfo(final String skuGuid, final boolean ignoreDeletedFlag) {
            readLock.lock();
            try {
                // A null guid throws here and is caught below, so the caller gets null and a
                // logged error.
                SkuInfo skuIn = skuInfosById.get(Preconditions2.checkNotNull(skuGuid));
                // Returns the info when deletion is ignored or the SKU is not deleted, and the
                // repository does not filter out the guid. A missing SKU yields null in every
                // case.
                if ((ignoreDeletedFlag || skuIn == null || !skuIn.getMetadata().isDeleted()) &&
                        !repository.isFilteredOut(skuGuid)) {
                    return skuIn;
                }
            } catch (Throwable e) {
                // Any failure, including one thrown by the repository, is logged and turned into a
                // null result.
                Log.wtf("SkuManager", "getSkuInfo error", e);
                ConsultationModeUnit.logTestError("SkuManager", "getSkuInfo error", e);
            } finally {
                readLock.unlock();
            }
            return null;
        }

        /**
         * Contract: return the cached sku metadata, return EMPTY_METADATA if not existed.
         *
         * @param skuGuid           The guid of the sku to query.
         * @param ignoreDeletedFlag Flag indicates whether deleted skus are returned too.
         */
        SkuMetadata getSkuMetadata(final String skuGuid, final boolean ignoreDeletedFlag) {
            // Falls back to EMPTY_METADATA instead of null, so callers can compare the result with
            // that constant.
            SkuInfo skuInfo = getSkuInfo(skuGuid, ignoreDeletedFlag);
            return skuInfo != null ? skuInfo.getMetadata() : SkuManager2.EMPTY_METADATA;
        }

        /**
         * @param type         sku type to search in
         * @param hiddenSkuSet deleted skus in this set are still searched
         * @return the sku containing the referenced item. EMPTY_METADATA for not found.
         */
        SkuMetadata findSkuByEntry(
                final String type, String itemGuid, Collection<String> hiddenSkuSet) {
            // Stays EMPTY_METADATA when the type is absent or when no visible item matches.
            SkuMetadata result = SkuManager2.EMPTY_METADATA;

            readLock.lock();
            try {
                // & get skus for specified type 1st.
                if (skuInfosByType.containsKey(type)) {
                    // Passing true only drops filtered-out SKUs. Deleted SKUs still come through
                    // and are screened just below against hiddenSkuSet. Taking the read lock again
                    // inside is allowed because the lock is reentrant.
                    Iterable<SkuInfo> availableSkuInfos = getReadySkuInfosByType(type, true);
                    for (SkuInfo info : availableSkuInfos) {
                        SkuMetadata sku = info.getMetadata();

                        // A deleted SKU is searched only when its guid is in hiddenSkuSet.
                        if (sku.isDeleted() && !hiddenSkuSet.contains(sku.getSkuGuid())) {
                            continue;
                        }
                        boolean find = false;

                        // Only visible items count. The first SKU in list order with a matching
                        // item wins, so the order set by reorderSkusByType decides between SKUs
                        // that share an item.
                        for (SkuMetadata.Item item : sku.getVisibleItems()) {
                            if (itemGuid.equals(item.getItemGuid())) {
                                find = true;
                                result = sku;
                                break;
                            }
                        }
                        if (find) {
                            return result;
                        }
                    }
                }
            } finally {
                readLock.unlock();
            }

            return result;
        }

        /**
         * @param ignoreDeletedFlag flag indicates whether to ignore deleted flag
         * @return skus under caller's type.
         */
        private Collection<SkuInfo> getReadySkuInfosByType(final String type, boolean ignoreDeletedFlag) {
            readLock.lock();
            try {
                // A missing type becomes an empty list.
                Collection<SkuInfo> skuInfos =
                        skuInfosByType.get(type) != null ? skuInfosByType.get(type) : Collections.<SkuInfo>emptyList();

                // When deletion is honoured, keeps only SKUs that are neither deleted nor filtered
                // out, logging the ids before and after. For example, SKU a (deleted) and SKU b
                // (filtered out) give an empty result.
                if (!ignoreDeletedFlag && !CollectionUtils.isEmpty(skuInfos)) {
                    ConsultationModeUnit.logTestMessage("SkuManager",
                            "[getReadySkuInfoByType] all skus in type " + Collections2.transform(skuInfos,
                                            this::getSkuIdForLog));
                    // Collections2.filter returns a live view, so the predicate runs when the
                    // result is iterated, not at this line.
                    skuInfos = Collections2.filter(
                            skuInfos,
                            this::isReadyAndAllowed);

                    ConsultationModeUnit.logTestMessage("SkuManager",
                            "[getReadySkuInfoByType] return skus after filterd " + Collections2.transform(skuInfos,
                                    this::getSkuIdForFilterLog));
                    return skuInfos;
                } else if (CollectionUtils.isEmpty(skuInfos)) {
                    return Collections.emptyList();
                } else {
                    // When deletion is ignored, only the repository filter applies; the same SKUs
                    // a and b give [a].
                    return Collections2.filter(skuInfos, this::passesSkuFilter);
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * @param ignoreDeletedFlag flag indicates whether to ignore deleted flag
         * @return skus under caller's type.
         */
        List<SkuMetadata> getReadySkuMetadatas(
                String type,
                boolean ignoreDeletedFlag,
                Collection<ItemSubType> subTypes) {
            List<SkuMetadata> result = new ArrayList<>();
            ConsultationModeUnit.logTestMessage("SkuManager",
                    "[getReadySkuByType] with type " + type + " ignoreDeletedFlag " + ignoreDeletedFlag + " subTypes " + subTypes);
            readLock.lock();
            try {
                // Subtype matching is left to SkuManager2.matchesSubTypes. The metadata is
                // collected in the order of the type list.
                for (SkuInfo skuInfo : getReadySkuInfosByType(type, ignoreDeletedFlag)) {
                    if (SkuManager2.matchesSubTypes(skuInfo.getMetadata(), subTypes)) {
                        result.add(skuInfo.getMetadata());
                    }
                }
            } finally {
                readLock.unlock();
            }
            ConsultationModeUnit.logTestMessage("SkuManager", "[getReadySkuByType] return sku with size " + result.size());
            return result;
        }

        //~ Cache

        /**
         * Update the sku order per type from the given sku list.
         */
        void updateSkuOrder(Collection<SkuMetadata> skuList, boolean recreateBuffer) {
            writeLock.lock();
            try {
                Map<String, List<String>> backupSkuOrderBuffer = new HashMap<>();
                // With recreateBuffer, the new list's order comes first and ids known only from
                // the old order are appended after it. For example, old lip order [a, b, c] and
                // new lip SKUs [c, d] give [c, d, a, b]. A type missing from the new list loses
                // its order, because the merge below skips types with no new list. Without
                // recreateBuffer the backup stays empty, and new ids are simply appended to the
                // existing lists.
                if (recreateBuffer) {
                    // & preserved previous sku order buffer for re-ordering later.
                    backupSkuOrderBuffer = new HashMap<>(skuOrderByType);
                    // & release previous sku order buffer.
                    skuOrderByType.clear();
                }
                for (SkuMetadata sku : skuList) {
                    List<String> strList = skuOrderByType.get(sku.getType());
                    if (CollectionUtils.isEmpty(strList)) {
                        strList = new ArrayList<>();
                        skuOrderByType.put(sku.getType(), strList);
                    }
                    // The contains check keeps each list free of duplicates, which
                    // Ordering.explicit in sortSkusByOrder requires.
                    if (!strList.contains(sku.getSkuGuid())) {
                        strList.add(sku.getSkuGuid());
                    }
                }

                for (String key : backupSkuOrderBuffer.keySet()) {
                    List<String> orgSkuList = backupSkuOrderBuffer.get(key);
                    List<String> newSkuList = skuOrderByType.get(key);
                    if (!CollectionUtils.isEmpty(newSkuList) && !CollectionUtils.isEmpty(orgSkuList)) {
                        for (String skuId : orgSkuList) {
                            if (!newSkuList.contains(skuId)) {
                                newSkuList.add(skuId);
                            }
                        }
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Locked wrapper around storeSkuInfo.
         */
        void cacheSkuInfo(SkuInfo skuInfo) {
            writeLock.lock();
            try {
                ConsultationModeUnit.logTestMessage("SkuManager", "put sku " + skuInfo.getMetadata().getSkuGuid() + " into memory cache");
                storeSkuInfo(skuInfo);
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Takes no lock itself. Its callers here, cacheSkuInfo and reloadSkus, hold the write lock
         * when they call it.
         */
        void storeSkuInfo(SkuInfo skuInfo) {
            skuInfosById.put(skuInfo.getMetadata().getSkuGuid(), skuInfo);
            String type = skuInfo.getMetadata().getType();
            Collection<SkuInfo> skus = skuInfosByType.get(type);
            if (skus == null) {
                skus = new ArrayList<>();
            }

            // Removing and then adding keeps one entry equal to skuInfo and moves it to the end of
            // the type list; reorderSkusByType restores the recorded order afterwards.
            skus.remove(skuInfo);
            skus.add(skuInfo);
            skuInfosByType.put(skuInfo.getMetadata().getType(), skus);
        }

        void reorderSkusByType(SkuMetadata sku) {
            writeLock.lock();
            try {
                String type = sku.getType();
                Collection<SkuInfo> skus = skuInfosByType.get(type);
                // Ordering.explicit throws ClassCastException for any guid missing from this
                // type's recorded order. So updateSkuOrder must already have recorded every cached
                // SKU of the type. sortedCopy builds a new list, which replaces the old one.
                skus = sortSkusByOrder(type, skus);
                skuInfosByType.put(type, skus);
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Skips ids that are not cached and throws on a null id. The cached metadata object is
         * un-deleted in place, rewrapped with the current consultation key, and stored again.
         */
        void reloadSkus(Iterable<String> skuIds) {
            writeLock.lock();
            try {
                for (String skuId : skuIds) {
                    SkuInfo oldInfo = skuInfosById.get(Preconditions2.checkNotNull(skuId));
                    if (oldInfo == null) {
                        continue;
                    }
                    SkuMetadata sku = oldInfo.getMetadata();

                    sku.setDeleted(false);
                    String keyVersion = ConsultationKeyProvider.currentKey();
                    SkuInfo newInfo = SkuManager2.withCurrentKey(sku, keyVersion);
                    storeSkuInfo(newInfo);
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Remove given sku from cache.
         *
         * @param sku    Not cached sku will be ignored.
         * @param isSoft True to remove sku from list, false to mark as deleted
         */
        void removeOrMarkDeleted(SkuMetadata sku, boolean isSoft) {
            writeLock.lock();
            try {
                // isSoft true drops only the id-map entry; false sets the deleted flag on the
                // cached metadata. The type list is handled separately by updateCachedSku.
                if (isSoft) {
                    skuInfosById.remove(sku.getSkuGuid());
                } else {
                    SkuInfo skuInfo = skuInfosById.get(sku.getSkuGuid());
                    if (skuInfo != null) {
                        skuInfo.getMetadata().setDeleted(true);
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * True only when the SKU is cached and its lastModified equals the given one; an uncached
         * SKU counts as a different version.
         */
        boolean isSameVersion(SkuMetadata metadata) {
            readLock.lock();
            try {
                SkuInfo info = skuInfosById.get(metadata.getSkuGuid());
                if (info != null && info.getMetadata().getLastModified() == metadata.getLastModified()) {
                    return true;
                } else {
                    return false;
                }
            } finally {
                readLock.unlock();
            }
        }

        boolean hasSku(String skuId) {
            return skuInfosById.containsKey(skuId);
        }

        //~ Downloaders

        /**
         * Put the downloader to cache.
         */
        void putDownloader(String skuId, SkuDownloader downloader) {
            writeLock.lock();
            try {
                downloaders.put(skuId, downloader);
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Remove the downloader from cache.
         */
        void removeDownloader(String skuId) {
            writeLock.lock();
            try {
                downloaders.remove(skuId);
            } finally {
                writeLock.unlock();
            }
        }

        SkuDownloader getDownloader(String skuId) {
            readLock.lock();
            try {
                return downloaders.get(skuId);
            } finally {
                readLock.unlock();
            }
        }

        boolean hasDownloader(String skuId) {
            return downloaders.get(skuId) != null;
        }

        void putDownload(String skuId, Observable<SkuResult<String>> observable) {
            writeLock.lock();
            try {
                downloads.put(skuId, observable);
            } finally {
                writeLock.unlock();
            }
        }

        void removeDownload(String skuId) {
            writeLock.lock();
            try {
                downloads.remove(skuId);
            } finally {
                writeLock.unlock();
            }
        }

        Observable<SkuResult<String>> getDownload(String skuId) {
            readLock.lock();
            try {
                return downloads.get(skuId);
            } finally {
                readLock.unlock();
            }
        }

        //~ Sku

        /**
         * For given skus, remove every one from cache and cancel related downloader tasks.
         *
         * @param isSoft True to remove sku from list, false to mark as deleted
         * @param skuList The skus that will be removed from cache.
         */
        void removeSkus(List<SkuMetadata> skuList, boolean isSoft) {
            writeLock.lock();
            try {
                for (SkuMetadata sm : skuList) {
                    removeOrMarkDeleted(sm, isSoft);
                    // With isSoft true, the SKU leaves both the id map and the type list; with
                    // false, it stays in both but is marked deleted. The downloader is cancelled
                    // but its entry is kept.
                    updateCachedSku(sm, isSoft);
                    SkuDownloader downloader = downloaders.get(sm.getSkuGuid());
                    if (null != downloader) {
                        downloader.cancelDownloads();
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        Set<String> getSkuIds() {
            readLock.lock();
            try {
                // Returns the map's own key set view rather than a copy, so it reflects later
                // additions and removals.
                return skuInfosById.keySet();
            } finally {
                readLock.unlock();
            }
        }

        //~ Helpers

        /**
         * Update sku in the {@link #skuInfosByType} map.
         *
         * @param isDelete True to remove sku from list, false to mark as deleted
         */
        private void updateCachedSku(SkuMetadata sku, boolean isDelete) {
            writeLock.lock();
            try {
                // Searches the type list by guid rather than by equality, so a different SkuInfo
                // instance for the same SKU is still found.
                if (!CollectionUtils.isEmpty(skuInfosByType.get(sku.getType()))) {
                    SkuInfo foundSkuInfo = null;
                    Collection<SkuInfo> skuInfos = skuInfosByType.get(sku.getType());
                    if (!CollectionUtils.isEmpty(skuInfos)) {
                        for (SkuInfo skuInfo : skuInfos) {
                            if (skuInfo.getMetadata().getSkuGuid().equals(sku.getSkuGuid())) {
                                foundSkuInfo = skuInfo;
                                break;
                            }
                        }
                    }

                    if (foundSkuInfo != null) {
                        // Here isDelete true removes the SKU from the list, and false marks its
                        // metadata deleted.
                        if (isDelete) {
                            skuInfos.remove(foundSkuInfo);
                        } else {
                            foundSkuInfo.getMetadata().setDeleted(true);
                        }
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        private Collection<SkuInfo> sortSkusByOrder(final String type, Iterable<SkuInfo> skus) {
            List<String> orders = skuOrderByType.get(type);
            if (null == orders) {
                orders = Collections.emptyList();
            }

            // Ranks each guid by its index in the recorded order; for example, order [c, d, a]
            // sorts infos a, c, d into c, d, a. A missing type gives an empty order, which then
            // rejects any SKU.
            Ordering<String> skuIdOrdering = Ordering.explicit(orders);
            return skuIdOrdering.onResultOf(this::getSkuIdForOrder).sortedCopy(skus);
        }

        /**
         * Clear downloaders and skuInfos for certain type
         */
        void clear() {
            writeLock.lock();
            try {
                // Iterates over a copy of the downloader values, so the map may change while
                // downloads are being cancelled.
                for (SkuDownloader d : new ArrayList<>(downloaders.values())) {
                    d.cancelDownloads();
                }
                // All five maps are emptied, leaving the bucket as if newly created.
                skuInfosById.clear();
                downloaders.clear();
                skuInfosByType.clear();
                skuOrderByType.clear();
                downloads.clear();
            } finally {
                writeLock.unlock();
            }
        }

        void cancelAllDownloads() {
            readLock.lock();
            try {
                // Cancels downloads without removing their entries, iterating over a copy of the
                // values as clear does.
                for (SkuDownloader d : ImmutableList.copyOf(downloaders.values())) {
                    d.cancelDownloads();
                }
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Key extractor for sortSkusByOrder; a null info throws.
         */
        private String getSkuIdForOrder(SkuInfo skuInfo) {
            Objects.requireNonNull(skuInfo);
            return skuInfo.getMetadata().getSkuGuid();
        }

        private String getSkuIdForLog(SkuInfo skuInfo) {
            Objects.requireNonNull(skuInfo);
            return skuInfo.getMetadata().getSkuGuid();
        }

        private String getSkuIdForFilterLog(SkuInfo skuInfo) {
            Objects.requireNonNull(skuInfo);
            return skuInfo.getMetadata().getSkuGuid();
        }

        /**
         * Used when deleted SKUs are wanted: only the repository filter applies.
         */
        private boolean passesSkuFilter(SkuInfo skuInfo) {
            return skuInfo != null && !repository.isFilteredOut(skuInfo.getMetadata().getSkuGuid());
        }

        /**
         * Used when deleted SKUs must be hidden: a SKU passes only if it is neither deleted nor
         * filtered out.
         */
        private boolean isReadyAndAllowed(SkuInfo skuInfo) {
            return skuInfo != null && !skuInfo.getMetadata().isDeleted() && !repository.isFilteredOut(skuInfo.getMetadata().getSkuGuid());
        }
    }
}
