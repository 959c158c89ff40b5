/*
 * Keeps locally stored SKU metadata in step with the server and manages the preference-backed
 * caches that sit beside it. Reads run inside database transactions and filter by guid, type,
 * language and the current time. Updates merge server records into the stored rows one record at a
 * time and then mark listed and hidden SKUs as deleted. The refresh check combines the SKU status
 * periodic cache, the stored template version, per-SKU last-modified values and quick-launch
 * consultation state. The nested cache classes hold SKU tree responses per type, keyed by brand
 * and language, and brand store settings keyed by brand and region, and they have static helpers
 * that wipe them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.CacheProviders2.StringPreferenceCache;
import com.pf.common.cache.PreferenceCacheStore;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.PreferencesWrapper;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.TransactionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuTypeInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.ActivityCondition;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku.SkuTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.dao.SkuMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.dao.SkuUpdateDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ModifiedDateCacheUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.CacheProviders;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public final class SkuMetadataManager {

    /**
     * The current time is read once, so the whole query filters against one instant. With no
     * readable database this returns null before any transaction starts; otherwise the lookup runs
     * inside a transaction tagged GET_VALID_SKU_METADATA.
     */
    public static SkuMetadata getValidSku(final String skuGuid, final String skuLanguage) {
        Preconditions2.checkNotNull(skuGuid);
        final long now = System.currentTimeMillis();
        final SQLiteDatabase database = YmkDatabase.getReadableDb();
        if (database == null) {
            return null;
        }
        return TransactionHelper.runInTransaction(
                database,
                () -> SkuMetadataManager.queryValidSku(database, skuGuid, now, skuLanguage),
                YMKDbTransaction.Source.GET_VALID_SKU_METADATA);
    }

    /**
     * Declared with throws Exception so it can serve as the transaction callback; the filtering
     * itself lives in SkuMetadataDao.
     */
    private static SkuMetadata queryValidSku(SQLiteDatabase database, String skuGuid, long nowDate, String lang) throws Exception {

        return SkuMetadataDao.getValidSkuByGuid(database, skuGuid, nowDate, lang);
    }

    /**
     * Every type is queried with the same timestamp. The boolean passed to the DAO is true while
     * exclusive mode is active or a video consultation meeting is in progress. An empty types
     * iterable gives an empty list.
     */
    public static Collection<SkuMetadata> getValidSkus(final Iterable<String> types, String skuLanguage) {
        Collection<SkuMetadata> result = Lists.newArrayList();
        long nowDate = System.currentTimeMillis();
        for (String type : types) {
            final Collection<SkuMetadata> metadata = SkuMetadataDao.getSkusByType(YmkDatabase.getReadableDb(),
                    type,
                    nowDate,
                    ExclusiveModeUnit.isActive() || VideoConsultationUtility.isInMeeting(), skuLanguage);
            // Collections2.transform returns a lazy view, but addAll iterates it at once, so a new
            // SkuMetadata is built for each row here and not when the caller reads the result.
            result.addAll(
                    Collections2.transform(
                            metadata,
                            (SkuMetadata metadata1) -> {
                                return SkuMetadataManager.copyMetadata(metadata1);
                            }));
        }
        return result;
    }

    /**
     * Rejects null before building a new SkuMetadata from the given one, so a null row from the
     * DAO fails here instead of inside the constructor.
     */
    private static SkuMetadata copyMetadata(SkuMetadata skuMetadata) {
        Preconditions2.checkNotNull(skuMetadata);
        return new SkuMetadata(skuMetadata);
    }

    /**
     * Each guid gets its own getValidSku call and its own transaction. The result keeps input
     * order and includes duplicates. It holds null where a guid has no valid SKU or the database
     * is unavailable.
     */
    static Collection<SkuMetadata> getSkuMetadatas(Iterable<String> skuGuidList, String language) {

        Collection<SkuMetadata> list = Lists.newArrayList();

        for (String skuGuid : skuGuidList) {
            list.add(getValidSku(skuGuid, language));
        }

        return list;
    }

    static Collection<String> getSkuIds(String language) {
        return SkuMetadataDao.getIdsByLanguage(YmkDatabase.getReadableDb(), language);
    }

    /** Whether SKUs in another language than these are stored (the stored metadata is of another language). */
    static boolean isLanguageChanged(Collection<String> languages) {
        // Returns true at the first stored language that is not in the given collection; an empty
        // table returns false.
        for (String language : SkuMetadataDao.getLanguages(YmkDatabase.getReadableDb())) {
            if (!languages.contains(language)) {
                return true;
            }
        }
        return false;
    }

    /** In consultation mode, whether its activation has expired (its SKUs are then stale). */
    static boolean isConsultationExpired() {
        return ConsultationModeUnit.isConsultationMode() && ConsultationModeUnit.getExpiredDate();
    }

    /**
     * Returns false when no writable database is available.
     */
    static boolean deleteAllSkuMetadata() {
        final SQLiteDatabase database = YmkDatabase.getWritableDb();
        if (database == null) {
            return false;
        }
        boolean deleteSuccessfully =
                TransactionHelper.runInTransaction(
                        database,
                        () -> SkuMetadataManager.deleteAllSku(database),
                        YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA);
        // The caches are cleared only after a successful delete: the SKU trees, the SKU status
        // entries, the brand-SKU-status modified date and the brand store settings. This way no
        // cached response outlives the rows it described.
        if (deleteSuccessfully) {
            SkuTreeCache.clearAllCache();
            PeriodicCache.SKU_STATUS.clearEntries();
            ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeModifiedDateKey();
            BrandStoreSettingCache.clearAllCache();
        }

        return deleteSuccessfully;
    }

    private static Boolean deleteAllSku(SQLiteDatabase database) throws Exception {
        return SkuMetadataDao.deleteAll(database);
    }

    /**
     * The array is wrapped under the key SKU_STATUS_ARRAY, the same key parseSkuStatus reads back.
     * Any exception is swallowed, so a bad response never reaches the caller.
     */
    static void saveSkuStatus(ApiResponse response) {
        try {
            JSONObject skuStatusWrapper = new JSONObject().put("SKU_STATUS_ARRAY", response.getSkuStatusArray());
            PeriodicCache.SKU_STATUS.put(skuStatusWrapper);
            PeriodicCache.SKU_STATUS.invalidate();
        } catch (Throwable ignored) {
        }
    }

    /**
     * This date is the baseline that isSkuStatusChanged compares newer responses against in
     * quick-launch state.
     */
    static void updateBrandSkuStatus(ApiResponse response) {
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.setLastModifiedDate(response.getLastModified());
    }

    /**
     * The merge runs in a transaction on the writable database. The current template version is
     * saved after that call returns, so hasTemplateChanged reports false until the in-code version
     * changes again.
     */
    static void updateAllSkuMetadata(final Collection<SkuRecord> skuMetas, Iterable<String> deleteSkuList, final RequestSkuTask.RequestSettings param) {
        Preconditions2.checkNotNull(skuMetas);
        TransactionHelper.runInTransaction(
                YmkDatabase.getWritableDb(),
                () -> updateSkuMetadataInDb(deleteSkuList, skuMetas, param),
                YMKDbTransaction.Source.UPDATE_ALL_SKU_METADATA);

        PreferenceHelper.saveTemplateVersion(TemplateUtils.templateVersion);
    }

    private static void updateSkuMetadataInDb(
            Iterable<String> deleteSkuMetaList,
            Collection<SkuRecord> updatedSkuMetaList,
            RequestSkuTask.RequestSettings param) {
        final SQLiteDatabase database = YmkDatabase.getReadableDb();
        // The guid list is copied into a mutable list because hidden SKUs are added to it inside
        // the loop.
        List<String> deleteSkuGuidList = Lists.newArrayList(deleteSkuMetaList);

        for (SkuRecord record : updatedSkuMetaList) {

            // With an empty region the loop stops at the first record, so nothing is inserted,
            // updated or flagged as hidden. The guids passed in deleteSkuMetaList are still marked
            // deleted below unless quick launch is enabled.
            if (TextUtils.isEmpty(param.region)) {
                break;
            }

            SkuMetadata metadata = record.getMetadata();

            // Stored rows are matched by guid and language, so the same guid in another language
            // counts as absent and gets inserted.
            final SkuRecord existingRecord = SkuMetadataDao.getSkuRecord(database, metadata.getSkuGuid(), param.language);
            final SkuMetadata existingMeta = existingRecord != null ? existingRecord.getMetadata() : null;

            // Example with stored lastModified 100 and incoming 200: the second branch updates the
            // row. When both are 100, the row is rewritten only if the incoming record newly
            // carries custom extra info, or if it has a DOWNLOAD source and the stored one does
            // not. Otherwise nothing is written.
            if (existingMeta == null) {
                SkuMetadataDao.insertWithSourceType(database, metadata, param.language, record.getJson(), param.action);
            } else if (existingMeta.getLastModified() != metadata.getLastModified()) {
                // sku meta is updated, update the meta to database
                String sourceType;
                // A stored DOWNLOAD source is kept across updates; any other source is replaced by
                // the request action.
                if (TextUtils.equals("DOWNLOAD", existingMeta.getSource())) {
                    sourceType = "DOWNLOAD";
                } else {
                    sourceType = param.action;
                }

                SkuMetadataDao.update(database, metadata, param.language, record.getJson(), sourceType);
                // existingRecord is non-null here because existingMeta came from it. The
                // superseded metadata is copied into the update table, and an entry already there
                // is left alone.
                saveBrandStoreSettingIfAbsent(existingMeta, param.language, existingRecord.getJson());
                // Runs after the new row is written and passes the old metadata, so cleanup works
                // against the superseded version.
                SkuDownloader.cleanupInvalid(existingMeta, param.language);
            } else if (!existingMeta.hasCustomExtraSkuInfo() && metadata.hasCustomExtraSkuInfo()) {
                // existing metadata and a metadata from api have same version
                // if only the metadata from api has custom extra sku info, update it in database
                String sourceType;
                if (TextUtils.equals("DOWNLOAD", existingMeta.getSource())) {
                    sourceType = "DOWNLOAD";
                } else {
                    sourceType = param.action;
                }

                SkuMetadataDao.update(database, metadata, param.language, record.getJson(), sourceType);
            } else if (!TextUtils.equals("DOWNLOAD", existingMeta.getSource()) &&
                    TextUtils.equals("DOWNLOAD", metadata.getSource())) {
                // existing metadata and a metadata from api have same version
                // and the new metadata is DOWNLOAD source branding
                // Update existing metadata source to DOWNLOAD
                String sourceType = metadata.getSource();
                SkuMetadataDao.update(database, metadata, param.language, record.getJson(), sourceType);
            }

            // Deletion flags are set only outside quick-launch state. They are set after this
            // record's row was written, so the database change comes from markAsDeleted below,
            // while the flag reaches callers that hold the record.
            if (!QuickLaunchState.isEnabled()) {
                if (deleteSkuGuidList.contains(metadata.getSkuGuid())) {
                    metadata.setDeleted(true);
                } else if (metadata.isHidden()) {
                    metadata.setDeleted(true);
                    // Also add hidden SKU to the list of SKUs to be marked as deleted
                    deleteSkuGuidList.add(metadata.getSkuGuid());
                }
            }
        }
        // Mark deleted and hidden SKUs as deleted in the database.
        if (!CollectionUtils.isEmpty(deleteSkuGuidList) && !QuickLaunchState.isEnabled()) {
            // Runs after the loop so a single call covers both the passed-in guids and the hidden
            // ones collected above.
            SkuMetadataDao.markAsDeleted(database, deleteSkuGuidList);
        }
    }

    /**
     * Looks up guid and language in the update table through the readable database, then inserts
     * through the writable one only when nothing is found.
     */
    private static void saveBrandStoreSettingIfAbsent(SkuMetadata metadata, String skuLanguage, JSONObject json) {
        if (SkuUpdateDao.getSkuByGuid(YmkDatabase.getReadableDb(), metadata.getSkuGuid(), skuLanguage) == null) {
            SkuUpdateDao.insertIfAbsent(
                    YmkDatabase.getWritableDb(),
                    metadata,
                    skuLanguage,
                    json);
        }
    }

    /**
     * True when the SKU status periodic cache has expired, or when the in-code template version
     * differs from the stored one. The stored value defaults to 0.0, so with code version 3.5 and
     * nothing saved this returns true.
     */
    static boolean needsUpdate() {
        return isSkuStatusCacheValid() || hasTemplateChanged(PreferenceHelper.getTemplateVersion(0.0F));
    }

    /**
     * Short-circuits: the per-SKU database lookups in hasChangedSku run only when needsUpdate is
     * false.
     */
    static boolean needsSkuUpdate(Iterable<SkuTreeResponse.SkuItem> skuList, String language) {
        return SkuMetadataManager.needsUpdate()
                || hasChangedSku(skuList, language)
                || isQuickLaunchConsultation();
    }

    /**
     * Returns at the first item with no valid stored SKU or a different lastModified. Example:
     * request 500 against stored 400 returns true. An empty list returns false.
     */
    private static boolean hasChangedSku(Iterable<SkuTreeResponse.SkuItem> skuList, String language) {
        for (SkuTreeResponse.SkuItem skuInRequest : skuList) {
            final SkuMetadata meta = getValidSku(skuInRequest.getSkuGuid(), language);

            // check meta null first
            if (meta == null || meta.getLastModified() != skuInRequest.getLastModified()) {
                return true;
            }
        }
        return false;
    }

    static boolean containsSkuStatus(Collection<String> checkType) {
        return PreferenceHelper.getSkuSettings().contains(checkType);
    }

    static void saveSkuSettings(DeviceInfo deviceInfo) {
        PreferenceHelper.setSkuSettings(deviceInfo);
    }

    public static DeviceInfo getSkuSettings() {
        return PreferenceHelper.getSkuSettings();
    }

    /**
     * Exact float comparison, so any difference counts as a change.
     */
    private static boolean hasTemplateChanged(final float serverTemplateVersion) {
        return TemplateUtils.templateVersion != serverTemplateVersion;
    }

    static boolean isQuickLaunchConsultation() {
        return QuickLaunchState.isEnabled() && ConsultationModeUnit.isEnterCMFromDeepLink();
    }

    private static boolean isSkuStatusCacheValid() {
        return PeriodicCache.SKU_STATUS.isExpired();
    }

    /**
     * Unlike deleteAllSkuMetadata, this uses the immediate clearing paths: the tree files go
     * through clearAndCommit rather than an applied edit. It also clears only the expired SKU
     * status entries and removes the brand-status cache key.
     */
    static void clearSkuCaches() {
        PeriodicCache.SKU_STATUS.clearExpired();
        SkuTreeCache.clearAllCacheRightNow();
        BrandStoreSettingCache.clearAllCacheRightNow();
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.removeCacheKey();
    }

    /**
     * Any failure returns null, including a null object or a missing SKU_STATUS_ARRAY key, and
     * callers treat null as a change.
     */
    private static List<SkuTypeInfo> parseSkuStatus(final JSONObject jsonObject) {
        try {
            JSONArray skuStatusArray = jsonObject.getJSONArray("SKU_STATUS_ARRAY");
            return ApiResponse.fromJsonArray(skuStatusArray);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or unparsable status on either side counts as changed. Otherwise the entry for
     * this type is compared. In quick-launch state, a response lastModified newer than the stored
     * brand-status date also counts, for example 2000 against 1500.
     */
    private static boolean isSkuStatusChanged(ApiResponse response, CharSequence skuType) {
        List<SkuTypeInfo> oldSkuStatus = parseSkuStatus(PeriodicCache.SKU_STATUS.getJsonObject());
        List<SkuTypeInfo> latestSkuStatus = response.getSkuTypeInfos();

        if (oldSkuStatus == null || latestSkuStatus == null) {
            return true;
        }

        SkuTypeInfo oldSkuTypeInfo = findSkuStatus(oldSkuStatus, skuType);
        SkuTypeInfo latestSkuTypeInfo = findSkuStatus(latestSkuStatus, skuType);

        if (isStatusDifferent(oldSkuTypeInfo, latestSkuTypeInfo)
                || (QuickLaunchState.isEnabled()
                && response.getLastModified() > ModifiedDateCacheUtils.BRAND_SKU_STATUS.getLastModifiedDate())) {
            return true;
        }
        return false;
    }

    /**
     * Both null gives false, exactly one null gives true, and two entries differ only when their
     * lastModified values differ, so 10 against 10 gives false.
     */
    private static boolean isStatusDifferent(SkuTypeInfo oldSkuTypeInfo, SkuTypeInfo latestSkuTypeInfo) {
        boolean hasBothNull = oldSkuTypeInfo == null && latestSkuTypeInfo == null;
        boolean hasNonNull = oldSkuTypeInfo != null && latestSkuTypeInfo != null;
        return !hasBothNull
                && (!hasNonNull
                || oldSkuTypeInfo.getLastModified() != latestSkuTypeInfo.getLastModified());
    }

    /**
     * Returns the first entry whose type matches, or null when none does.
     */
    private static SkuTypeInfo findSkuStatus(Iterable<SkuTypeInfo> skuTypeInfos, CharSequence skuType) {
        for (SkuTypeInfo skuTypeInfo : skuTypeInfos) {
            if (TextUtils.equals(skuTypeInfo.getType(), skuType)) {
                return skuTypeInfo;
            }
        }

        return null;
    }

    /**
     * Never returns null: when nothing is stored for this brand and region, or the stored string
     * is empty, an empty StoreSettingResponse is returned.
     */
    public static StoreSettingResponse getBrandStoreSetting(String brandId, String region) {
        final BrandStoreSettingCache cache = new BrandStoreSettingCache(brandId, region);
        StoreSettingResponse response = cache.getStore();
        if (response == null) {
            response = new StoreSettingResponse();
        }
        return response;
    }

    /**
     * create binds the provider to a cache with the same brand and region key that
     * getBrandStoreSetting reads, so a saved response is what that method later returns.
     * saveResponse stores the data and hands back the same object.
     */
    public static class BrandStoreSettingProvider extends CacheProviders.ObjectCacheHelper<StoreSettingResponse, StoreSettingResponse> {
        BrandStoreSettingProvider(Gson gson, TypeToken<StoreSettingResponse> typeToken, StringPreferenceCache stringPreferenceCache) {
            super(gson, typeToken, stringPreferenceCache);
        }

        @Override
        public StoreSettingResponse saveResponse(StoreSettingResponse data) {
            storeResult(data);
            return data;
        }

        public static BrandStoreSettingProvider create(String brandId, String region) {
            return new BrandStoreSettingProvider(GsonBaseResponse.GSON, new TypeToken<StoreSettingResponse>() {
            }, new BrandStoreSettingCache(brandId, region));
        }
    }

    /**
     * All brands and regions share one preferences file, each under its own key. Brand b1 with
     * region US maps to GetBrandStoreSettingCacheProvider_b1_US, and a null part becomes the text
     * null through string concatenation.
     */
    public static class BrandStoreSettingCache extends StringPreferenceCache {
        private final String brandId;
        private final String region;

        static void clearAllCache() {
            evictAllCache();
        }

        static void clearAllCacheRightNow() {
            evictAllCacheRightNow();
        }

        BrandStoreSettingCache(String brandId, String region) {
            this.brandId = brandId;
            this.region = region;
        }

        @Override
        protected PreferenceCacheStore createStore() {
            return createCache(
                    "rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.GetBrandStoreSettingCacheProvider",
                    "GetBrandStoreSettingCacheProvider_" + brandId + "_" + region);
        }

        @Override
        public void put(String responseInJson) {
            super.put(responseInJson);
        }

        private static PreferenceCacheStore createCache(String fileName, String key) {
            final PreferencesWrapper preferencesWrapper = new PreferencesWrapper(DatabaseSharedPreferences.getInstance(fileName));
            return new PreferenceCacheStore.PreferenceCacheStoreBuilder(preferencesWrapper, key).build();
        }

        /**
         * Builds a store over the shared file with an empty key and calls remove on it; any
         * Throwable is logged, not thrown.
         */
        private static void evictAllCache() {
            final String tag = "GetBrandStoreSettingCacheProvider";
            try {
                final PreferenceCacheStore cache =
                        createCache("rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "");
                cache.remove();
            } catch (Throwable e) {
                ConsultationLogger.logInfoWithError(tag, "evictAllCache failed", e);
            }
        }

        /**
         * Same as evictAllCache but calls clear on the store; failures are logged the same way.
         */
        private static void evictAllCacheRightNow() {
            final String tag = "GetBrandStoreSettingCacheProvider";
            try {
                final PreferenceCacheStore cache =
                        createCache("rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "");
                cache.clear();
            } catch (Throwable e) {
                ConsultationLogger.logInfoWithError(tag, "evictAllCacheRightNow failed", e);
            }
        }

        /**
         * Returns null for a missing or empty string; otherwise parses with
         * ActivityCondition.converter instead of Gson.
         */
        StoreSettingResponse getStore() {
            final String json = get();
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return ActivityCondition.converter().convert(json);
        }
    }

    /**
     * Uses one preferences file per SKU type. Entries are stale after one day, or earlier when the
     * validator below reports them expired.
     */
    static class SkuTreeCache extends StringPreferenceCache {
        private final ApiResponse response;
        private final RequestSkuTask.RequestSettings request;
        private final String type;

        static void clearAllCache() {
            evictAllCache();
        }

        static void clearAllCacheRightNow() {
            evictAllCacheRightNow();
        }

        private SkuTreeCache(ApiResponse response, String type, RequestSkuTask.RequestSettings request) {
            this.response = response;
            this.type = type;
            this.request = request;
        }

        @Override
        protected PreferenceCacheStore createStore() {
            SkuTreeCache self = this;
            final String fileName = "rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + type;
            final PreferencesWrapper preferencesWrapper = createPreferences(fileName);
            // skipNulls drops a null brand, so language en gives GetSkuTreeByTypeCacheProvider_en,
            // while brand b gives GetSkuTreeByTypeCacheProvider_b_en.
            final String cacheKey = buildCacheKey(request.brandId, request.language);

            return new PreferenceCacheStore.PreferenceCacheStoreBuilder(preferencesWrapper, cacheKey)
                            .addMaxAge(1L, TimeUnit.DAYS)
                            .addValidator((prefs, key) -> self.createLastModifiedCache(prefs, key))
                            .build();
        }

        private PreferenceCacheStore.CacheValidator createLastModifiedCache(final PreferencesWrapper preferencesWrapper, final String fullKey) {
            // The validator sits under the entry key plus _last_modified, and update does nothing.
            // Expiry is computed on each check: a cache built without a response is always
            // expired, otherwise the SKU status for this type is compared.
            return new PreferenceCacheStore.CacheValidator(preferencesWrapper, fullKey + "_last_modified") {
                @Override
                protected boolean isExpired() {
                    return (response == null || isSkuStatusChanged(response, type));
                }

                @Override
                protected void update() {
                }
            };
        }

        private static PreferencesWrapper createPreferences(String fileName) {
            return new PreferencesWrapper(DatabaseSharedPreferences.getInstance(fileName));
        }

        private static String buildCacheKey(String brandId, String language) {
            return Joiner.on("_")
                    .skipNulls()
                    .join(
                            "GetSkuTreeByTypeCacheProvider",
                            brandId,
                            language);
        }

        /**
         * Clears every type file known to SkuManager2 through applied edits. An exception stops
         * the loop, so later types keep their entries, and it is logged, not thrown.
         */
        private static void evictAllCache() {
            final String tag = "GetSkuTreeByTypeCacheProvider";
            try {
                final Iterable<String> typeList = SkuManager2.getSkuTypes();
                for (String type : typeList) {
                    final String fileName = "rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + type;
                    createPreferences(fileName).edit().clear().apply();
                }
            } catch (Throwable e) {
                ConsultationLogger.logInfoWithError(tag, "evictAllCache failed", e);
            }
        }

        /**
         * Same loop as evictAllCache but uses clearAndCommit for each file.
         */
        private static void evictAllCacheRightNow() {
            final String tag = "GetSkuTreeByTypeCacheProvider";
            try {
                final Iterable<String> typeList = SkuManager2.getSkuTypes();
                for (String type : typeList) {
                    final String fileName = "rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + type;
                    createPreferences(fileName).clearAndCommit();
                }
            } catch (Throwable e) {
                ConsultationLogger.logInfoWithError(tag, "evictAllCacheRightNow failed", e);
            }
        }
    }

    static class SkuTreeProvider extends CacheProviders.ObjectCacheHelper<SkuTreeResponse, SkuTreeResponse> {
        SkuTreeProvider(StringPreferenceCache stringPreferenceCache) {
            super(GsonBaseResponse.GSON, new TypeToken<SkuTreeResponse>() {
            }, stringPreferenceCache);
        }

        @Override
        public SkuTreeResponse saveResponse(SkuTreeResponse data) {
            storeResult(data);
            return data;
        }

        /**
         * The cache carries the response and request, so its key and expiry check come from them;
         * saveResponse stores the data and returns the same object.
         */
        static SkuTreeProvider create(ApiResponse response, String type, RequestSkuTask.RequestSettings request) {
            return new SkuTreeProvider(new SkuTreeCache(response, type, request));
        }
    }
}
