/*
 * Builds and holds the on-device caches for network responses. A single enum instance creates each
 * preference-backed store the first time it is touched and records it in a list, so the stores can
 * be wiped together on a pool thread; the status and tree caches can also be cleared alone on the
 * caller's thread. Typed helpers sit over these stores and share one contract: saveResponse
 * persists a network response and returns the value callers use, and loadResult reads it back.
 * JSON helpers rebuild response objects from a stored JSONObject, Gson helpers round-trip any
 * object through a string, and keyed variants keep one entry per caller-supplied key. Store
 * providers fix each cache's preference name, primary key and validity rule, which is a maximum
 * age, a stored account country, or a last-modified time taken from the cached skincare status.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache;

import static rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse.GSON;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.torletro.beautycircle.utility.AccountManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.CacheProviders2.ExpiringJsonCache;
import com.pf.common.cache.CacheProviders2.JsonPreferenceCache;
import com.pf.common.cache.PreferenceCacheStore;
import com.pf.common.cache.PreferenceCacheStore.CacheValidator;
import com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder;
import com.pf.common.cache.PreferenceCacheStore.ValidatorFactory;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.PreferencesWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GuidListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemMapResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.NoticeListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SyncListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TemplateListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandCatalogResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.SkincareListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.MoreMakeupActivity;

/**
 * Only groups static entry points and nested cache types; nothing here keeps per-instance state.
 */
public final class CacheProviders {

    /**
     * Clears every registered cache off the calling thread. The returned future completes with
     * true after the loop in clearAll finishes, or fails with whatever a clear threw. Cancelling
     * it before the pool picks it up means the clear never runs.
     */
    public static com.google.common.util.concurrent.ListenableFuture<Boolean> clearAllAsync() {
        com.google.common.util.concurrent.ListenableFutureTask<Boolean> future = com.google.common.util.concurrent.ListenableFutureTask.create(() -> clearAllNow());
        // AsyncTask's shared pool runs the task concurrently with the caller, so code that needs
        // empty caches must wait on the future rather than assume they are cleared when this
        // method returns.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }

    /**
     * The first reference to the enum constant builds every cache if that has not happened yet,
     * then clears them. It is declared to throw Exception, which the Callable lambda allows, so a
     * failure reaches the future instead of the pool thread.
     */
    private static Boolean clearAllNow() throws Exception {
        JSONCacheProviders.INSTANCE.clearAll();
        return true;
    }

    /**
     * Synchronous, partial reset: only the status store and the three makeup tree stores are
     * cleared, and every other registered cache keeps its data. The preference writes run on the
     * caller's thread.
     */
    public static void clearStatusAndTrees() {
        JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
        JSONCacheProviders.INSTANCE.fullTree.clear();
        JSONCacheProviders.INSTANCE.editTree.clear();
        JSONCacheProviders.INSTANCE.liveTree.clear();
    }

    /**
     * Enum singleton that owns every cache instance. Java builds it once, on first access, under
     * the class-initialization lock. Helpers that read INSTANCE in their constructors must not be
     * created while this constructor is still running.
     */
    public enum JSONCacheProviders {
        INSTANCE;
        /**
         * Registry walked by clearAll. A cache lands here only if the constructor adds it, so a
         * new cache field also needs an add call, or clearAll will pass over it.
         */
        private final List<com.pf.common.cache.CacheProviders2.ClearableCache> all = new ArrayList<>();

        /**
         * Built by a field initializer, which runs before the constructor body, so the constructor
         * can register its store first. The status store's one-hour maximum age is shorter than
         * the one-day age the other providers in this file use.
         */
        public final StatusCacheHelper statusHelper = new StatusCacheHelper(new StatusCacheProvider());
        /**
         * The three tree stores each hold one JSON entry under their own primary key and are read
         * and written without a per-call key.
         */
        final com.pf.common.cache.CacheProviders2.JsonPreferenceCache fullTree;
        final com.pf.common.cache.CacheProviders2.JsonPreferenceCache editTree;
        final com.pf.common.cache.CacheProviders2.JsonPreferenceCache liveTree;
        /**
         * Plain JsonCache stores hold one entry per key supplied by the helper that wraps them.
         * Their providers set no maximum age or validator in this file.
         */
        final com.pf.common.cache.CacheProviders2.JsonCache downloadItemCache;
        final com.pf.common.cache.CacheProviders2.JsonCache noticeCache;
        final com.pf.common.cache.CacheProviders2.JsonCache getMakeupItemListCache;
        /**
         * Public, unlike most siblings, so code outside this package can read or write it
         * directly.
         */
        public final com.pf.common.cache.CacheProviders2.JsonCache promotionPageCache;
        final com.pf.common.cache.CacheProviders2.JsonPreferenceCache getBuiltInColorCache;
        public final com.pf.common.cache.CacheProviders2.JsonPreferenceCache getLauncherFeedCache;
        /**
         * Expiring store: its one-day period is registered by GetCustomerInfoCacheProvider while
         * it builds the store.
         */
        public final com.pf.common.cache.CacheProviders2.ExpiringJsonCache getCustomerInfoCache;
        /**
         * Kept as helpers rather than raw stores. The constructor registers each helper's
         * underlying store, so clearAll empties the same store the helper reads.
         */
        final SkincareStatusCacheHelper skincareStatusCacheHelper;
        final SkincareDataListCacheHelper skincareDataListCacheHelper;
        /**
         * String stores backed by a named DatabaseSharedPreferences instance rather than a plain
         * preferences name.
         */
        final com.pf.common.cache.CacheProviders2.StringCache skincareBrandCache;
        final com.pf.common.cache.CacheProviders2.StringCache skincareProductCache;
        final ProductsForPerfectColorCacheHelper productsForPerfectColorCacheHelper;
        final SkuBrandOrderCacheHelper skuBrandOrderCacheHelper;
        final BannerCacheHelper bannerCacheHelper;
        final RacingModeCacheHelper racingModeHelper;
        final com.pf.common.cache.CacheProviders2.JsonCache filterCacheProvider;
        final com.pf.common.cache.CacheProviders2.StringCache makeupCollectionProvider;
        final SkuSetIdListCacheHelper skuSetIDListHelper;
        final TopNMakeupCollectionCacheHelper topNMakeupCollectionHelper;

        /**
         * Each store is created and then registered straight away. Registration order is the order
         * clearAll clears in.
         */
        JSONCacheProviders() {
            // Uses the store already built by the statusHelper field initializer.
            all.add(statusHelper.getCache());
            fullTree = new FullTreeCacheProvider();
            all.add(fullTree);
            editTree = new EditTreeCacheProvider();
            all.add(editTree);
            liveTree = new LiveTreeCacheProvider();
            all.add(liveTree);
            downloadItemCache = new DownloadItemCacheProvider();
            all.add(downloadItemCache);
            noticeCache = new NoticeCacheProvider();
            all.add(noticeCache);
            getMakeupItemListCache = new GetMakeupItemListCacheProvider();
            all.add(getMakeupItemListCache);
            promotionPageCache = new PromotionPageCacheProvider();
            all.add(promotionPageCache);
            getBuiltInColorCache = new BuiltInColorCacheProvider();
            all.add(getBuiltInColorCache);
            getLauncherFeedCache = new LauncherFeedCacheProvider();
            all.add(getLauncherFeedCache);
            getCustomerInfoCache = new GetCustomerInfoCacheProvider();
            all.add(getCustomerInfoCache);
            // Gson-based helpers come from static factories that choose the store provider and
            // capture the generic type. Only their stores go into the registry, through getCache.
            skincareStatusCacheHelper = SkincareStatusCacheHelper.create();
            all.add(skincareStatusCacheHelper.getCache());
            skincareDataListCacheHelper = SkincareDataListCacheHelper.create();
            all.add(skincareDataListCacheHelper.getCache());
            skincareBrandCache = new SkincareBrandCacheProvider();
            all.add(skincareBrandCache);
            skincareProductCache = new SkincareProductCacheProvider();
            all.add(skincareProductCache);
            productsForPerfectColorCacheHelper = ProductsForPerfectColorCacheHelper.create();
            all.add(productsForPerfectColorCacheHelper.getCache());
            skuBrandOrderCacheHelper = SkuBrandOrderCacheHelper.create();
            all.add(skuBrandOrderCacheHelper.getCache());
            bannerCacheHelper = BannerCacheHelper.create();
            all.add(bannerCacheHelper.getCache());
            racingModeHelper = RacingModeCacheHelper.create();
            all.add(racingModeHelper.getCache());
            filterCacheProvider = new FilterCacheProvider();
            all.add(filterCacheProvider);
            makeupCollectionProvider = new MakeupCollectionCacheProvider();
            all.add(makeupCollectionProvider);
            skuSetIDListHelper = SkuSetIdListCacheHelper.create();
            all.add(skuSetIDListHelper.getCache());
            topNMakeupCollectionHelper = TopNMakeupCollectionCacheHelper.create();
            all.add(topNMakeupCollectionHelper.getCache());
        }

        /**
         * Clears in registration order on whatever thread calls it. If one clear throws, the loop
         * stops there, later caches keep their data, and the exception travels up to the caller or
         * to clearAllAsync's future.
         */
        void clearAll() {
            for (com.pf.common.cache.CacheProviders2.ClearableCache cache : all) {
                cache.clear();
            }
        }
    }

    /**
     * A single JSON entry under the STATUS key, configured with a one-hour maximum age.
     */
    private static class StatusCacheProvider extends YMKJSONPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.StatusCacheProvider"),
                    PrimaryKey.STATUS.key).addMaxAge(1, TimeUnit.HOURS).build();
        }
    }

    /**
     * Writes under the same preferences name as StatusCacheProvider; only its FULL_TREE key keeps
     * its entry apart from the status entry. It has a one-day maximum age.
     */
    private static class FullTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.StatusCacheProvider"),
                    PrimaryKey.FULL_TREE.key).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }

    /**
     * Has its own preferences name and a one-day maximum age, under EDIT_TREE.
     */
    private static class EditTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.EditTreeCacheProvider"),
                    PrimaryKey.EDIT_TREE.key).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }

    /**
     * Has its own preferences name and a one-day maximum age, under LIVE_TREE.
     */
    private static class LiveTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.LiveTreeCacheProvider"),
                    PrimaryKey.LIVE_TREE.key).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }

    /**
     * A single built-in colour entry with a one-day maximum age. The long literal and the int used
     * elsewhere give the same duration.
     */
    private static class BuiltInColorCacheProvider extends YMKJSONPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.GetBuiltInColorCacheProvider"),
                    PrimaryKey.BUILT_IN_COLOR.key).addMaxAge(1L, TimeUnit.DAYS).build();
        }
    }

    /**
     * The expiry rule is registered from createStore, as a side effect of building the store. It
     * is tied to the GET_CUSTOMER_INFO key with a one-day period, while the helper writes entries
     * under vendor GUIDs.
     */
    private static class GetCustomerInfoCacheProvider extends YMKPeriodicNetworkCacheProvider {
        @Override
        protected com.pf.common.utility.PreferencesWrapper createStore() {
            setExpiry(PrimaryKey.GET_CUSTOMER_INFO.key, 1, TimeUnit.DAYS);
            return new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.GetCustomerInfoCacheProvider");
        }
    }

    /**
     * The promotion, download-item, notice and makeup-list stores are plain per-key JSON caches.
     * Nothing in this file expires their entries; clearAll empties them.
     */
    private static class PromotionPageCacheProvider extends com.pf.common.cache.CacheProviders2.JsonCache {
        @Override
        protected com.pf.common.utility.PreferencesWrapper createStore() {
            return new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.PromotionPageCacheProvider");
        }
    }

    private static class DownloadItemCacheProvider extends com.pf.common.cache.CacheProviders2.JsonCache {
        @Override
        protected com.pf.common.utility.PreferencesWrapper createStore() {
            return new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.DownloadItemCacheProvider");
        }
    }

    private static class NoticeCacheProvider extends com.pf.common.cache.CacheProviders2.JsonCache {
        @Override
        protected com.pf.common.utility.PreferencesWrapper createStore() {
            return new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.NoticeCacheProvider");
        }
    }

    private static class GetMakeupItemListCacheProvider extends com.pf.common.cache.CacheProviders2.JsonCache {
        @Override
        protected com.pf.common.utility.PreferencesWrapper createStore() {
            return new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.GetMakeupItemListCacheProvider");
        }
    }

    /**
     * Backed by a named DatabaseSharedPreferences instance wrapped in PreferencesWrapper. No age
     * limit or validator is set here.
     */
    private static class SkincareBrandCacheProvider extends com.pf.common.cache.CacheProviders2.StringCache {
        @Override
        protected com.pf.common.utility.PreferencesWrapper createStore() {
            return new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.SkincareBrandCacheProvider"));
        }
    }

    private static class SkincareProductCacheProvider extends com.pf.common.cache.CacheProviders2.StringCache {
        @Override
        protected com.pf.common.utility.PreferencesWrapper createStore() {
            return new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.SkincareProductCacheProvider"));
        }
    }

    /**
     * Holds one template JSON per template id. FilterCacheHelper writes entries under TemplateItem
     * ids and reads them back by the same ids.
     */
    private static class FilterCacheProvider extends com.pf.common.cache.CacheProviders2.JsonCache {
        @Override
        protected com.pf.common.utility.PreferencesWrapper createStore() {
            return new com.pf.common.utility.PreferencesWrapper("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.FilterCacheProvider");
        }
    }

    /**
     * Shared by every helper here: saveResponse persists a network response and returns the value
     * callers should use, which is either the same object or a copy parsed again. loadResult reads
     * back what was persisted and can yield null when nothing usable is stored.
     */
    public interface CacheLoader2<Result, NetworkResponse> {
        Result saveResponse(NetworkResponse response);

        Result loadResult();
    }

    /**
     * Binds to the store chosen by the display type. saveResponse writes the tree into the local
     * database and returns the response as given; it does not put the tree into that JSON store,
     * which loadResult reads.
     */
    static class MakeupTreeCacheHelper extends JsonCacheHelper<GetTreeResponse, GetTreeResponse> {
        /**
         * Chooses both the JSON store passed to the base class and the tree slot
         * MakeupItemTreeManager saves into.
         */
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        MakeupTreeCacheHelper(MakeupItemTreeManager.DisplayMakeupType displayType) {
            super(displayType.getCache());
            this.displayType = displayType;
        }

        /**
         * The order matters. The cached status is read first and handed to saveTree with the tree.
         * The item and category tables are emptied before the new tree is written, so no rows from
         * an earlier tree remain. The tree version and the badge maximum ids are written only
         * after saveTree returns.
         */
        @Override
        public GetTreeResponse saveResponse(GetTreeResponse response) {
            try {
                MakeupItemTreeManager manager = MakeupItemTreeManager.INSTANCE;
                // Can be null when the status store is empty or its JSON cannot be parsed; the
                // value is passed on as is.
                ApiResponse status = JSONCacheProviders.INSTANCE.statusHelper.loadResult();
                MakeupItemDao.deleteAll(YmkDatabase.getWritableDb());
                CategoryMetadataDao.deleteAll(YmkDatabase.getWritableDb());
                manager.saveTree(displayType, status, response.getTree());
                // Stores TemplateUtils.MAKEUP_TREE_VERSION under MAKEUP_TREE_VERSION. If saveTree
                // throws, this preference is left at its previous value.
                PreferenceHelper.put("MAKEUP_TREE_VERSION", TemplateUtils.MAKEUP_TREE_VERSION);
                Map<Long, Long> categoryMaxIdMap = manager.getCategoryMaxIdMap();
                // Uses the per-category maximum ids the manager computes after saving, so the
                // badge state reflects the tree just written.
                NetworkManager2.getInstance().getNewBadgeState().updateMaxIds(MoreMakeupActivity.BADGE_TYPE, categoryMaxIdMap);
                return response;
            } catch (Throwable t) {
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
        }


        @Override
        public GetTreeResponse parseJson(JSONObject jsonObject) {
            return parseTree(jsonObject);
        }

        /**
         * Expects the tree object under "tree". If the key is absent, the value is not a
         * JSONObject, or the input is null, the exception is swallowed and null is returned. For
         * example, {"status":"ok"} yields null.
         */
        public GetTreeResponse parseTree(JSONObject jsonObject) {
            try {
                return new GetTreeResponse(
                        new GetTreeResponse.Tree((JSONObject) jsonObject.get("tree")));
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /**
     * Public helper over the status store. Unlike the keyed helpers, saveResponse writes the
     * response's JSON and returns the very object it was given.
     */
    public static class StatusCacheHelper extends JsonCacheHelper<ApiResponse, ApiResponse> {

        StatusCacheHelper(com.pf.common.cache.CacheProviders2.JsonPreferenceCache cache) {
            super(cache);
        }

        @Override
        public ApiResponse saveResponse(ApiResponse response) {
            // Replaces the single status entry with the response's JSON. The store's maximum-age
            // rule is applied by PreferenceCacheStore.
            cache.put(response.getJson());
            return response;
        }

        @Override
        public ApiResponse parseJson(JSONObject jsonObject) {
            return parseStatus(jsonObject);
        }

        /**
         * Rebuilds an ApiResponse from the JSON text. A null input, whose toString call throws, or
         * a failing constructor yields null.
         */
        public ApiResponse parseStatus(JSONObject jsonObject) {
            try {
                return new ApiResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /**
     * Its constructor reads JSONCacheProviders.INSTANCE, so creating this helper builds every
     * cache if none exist yet.
     */
    static class BuiltInColorCacheHelper extends JsonCacheHelper<ColorCodeResponse, ColorCodeResponse> {

        protected BuiltInColorCacheHelper() {
            super(JSONCacheProviders.INSTANCE.getBuiltInColorCache);
        }

        @Override
        public ColorCodeResponse saveResponse(ColorCodeResponse response) {
            cache.put(response.getJson());
            return response;
        }

        @Override
        public ColorCodeResponse parseJson(JSONObject jsonObject) {
            return parseBuiltInColor(jsonObject);
        }

        public ColorCodeResponse parseBuiltInColor(JSONObject jsonObject) {
            try {
                return new ColorCodeResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /**
     * Wraps the launcher feed store. That store's entry is governed by a one-day age and by the
     * account-country validator set in LauncherFeedCacheProvider.
     */
    static final class LauncherFeedCacheHelper extends JsonCacheHelper<GetLauncherFeedResponse, GetLauncherFeedResponse> {

        @Override
        protected GetLauncherFeedResponse parseJson(JSONObject jsonObject) {
            return parseLauncherFeed(jsonObject);
        }

        LauncherFeedCacheHelper() {
            super(JSONCacheProviders.INSTANCE.getLauncherFeedCache);
        }

        /**
         * Any failure, including a null input, yields null rather than an exception.
         */
        protected GetLauncherFeedResponse parseLauncherFeed(JSONObject jsonObject) {
            try {
                return new GetLauncherFeedResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        public GetLauncherFeedResponse saveResponse(GetLauncherFeedResponse response) {
            cache.put(response.getJson());
            return response;
        }
    }


    /**
     * Base for single-entry JSON helpers. Subclasses supply only parseJson and, where needed,
     * saveResponse, and the store is fixed at construction.
     */
    public abstract static class JsonCacheHelper<Result extends BaseResponse, NetworkResponse extends BaseResponse>
            implements CacheLoader2<Result, NetworkResponse> {
        protected final com.pf.common.cache.CacheProviders2.JsonPreferenceCache cache;


        protected JsonCacheHelper(com.pf.common.cache.CacheProviders2.JsonPreferenceCache cache) {
            this.cache = cache;

        }

        public com.pf.common.cache.CacheProviders2.JsonPreferenceCache getCache() {
            return cache;
        }

        @Override
        public Result loadResult() {
            // Whatever the store returns, including null, goes straight to parseJson; every parser
            // in this file turns a failure into a null result.
            return parseJson(cache.get());
        }

        protected abstract Result parseJson(JSONObject jsonObject);

    }


    /**
     * Keyed by vendor GUID inside the expiring customer-info store, so each vendor's response is a
     * separate entry. Its constructor touches JSONCacheProviders.INSTANCE.
     */
    static class CustomerInfoCacheHelper extends JsonKeyedCacheHelper<CustomerInfoResponse, CustomerInfoResponse> {

        @Override
        protected CustomerInfoResponse parseJson(JSONObject jsonObject) {
            return parseCustomerInfo(jsonObject);
        }

        protected CustomerInfoCacheHelper(String vendorGuid) {
            super(vendorGuid, JSONCacheProviders.INSTANCE.getCustomerInfoCache);
        }

        protected CustomerInfoResponse parseCustomerInfo(JSONObject jsonObject) {
            try {
                return new CustomerInfoResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /**
     * Keeps one entry per category ID in the makeup-list store, so two categories never overwrite
     * each other.
     */
    static class MakeupItemListCacheHelper extends JsonKeyedCacheHelper<MakeupItemListResponse, MakeupItemListResponse> {
        MakeupItemListCacheHelper(String categoryID) {
            super(categoryID, JSONCacheProviders.INSTANCE.getMakeupItemListCache);
        }

        @Override
        protected MakeupItemListResponse parseJson(JSONObject jsonObject) {
            return parseMakeupItems(jsonObject);
        }

        protected MakeupItemListResponse parseMakeupItems(JSONObject jsonObject) {
            try {
                return new MakeupItemListResponse(jsonObject.toString());
            } catch (Throwable t) {
                return null;
            }
        }
    }


    /**
     * Keyed by the page size string. A request with "10" never reads an entry stored under "20".
     */
    static class NoticeCacheHelper extends JsonKeyedCacheHelper<NoticeListResponse, NoticeListResponse> {
        NoticeCacheHelper(String pageSize) {
            super(pageSize, JSONCacheProviders.INSTANCE.noticeCache);
        }

        @Override
        protected NoticeListResponse parseJson(JSONObject jsonObject) {
            return parseNoticeList(jsonObject);
        }

        protected NoticeListResponse parseNoticeList(JSONObject json) {
            try {
                // Passes an empty list as the constructor's second argument; the cached JSON text
                // is the only data supplied.
                return new NoticeListResponse(json.toString(), new ArrayList<>());
            } catch (Throwable t) {
                return null;
            }
        }
    }

    /**
     * Keeps one entry per caller-supplied key in the download-item store.
     */
    static class DownloadItemCacheHelper extends JsonKeyedCacheHelper<ItemMapResponse, ItemMapResponse> {
        DownloadItemCacheHelper(String key) {
            super(key, JSONCacheProviders.INSTANCE.downloadItemCache);
        }

        @Override
        protected ItemMapResponse parseJson(JSONObject jsonObject) {
            return parseDownloadItem(jsonObject);
        }

        protected ItemMapResponse parseDownloadItem(JSONObject json) {
            try {
                return new ItemMapResponse(json.toString());
            } catch (Throwable t) {
                return null;
            }
        }
    }


    /**
     * Base for JSON helpers that keep one entry per key. The same key is used for both reads and
     * writes, and it is fixed for the helper's lifetime.
     */
    public abstract static class JsonKeyedCacheHelper<Result extends BaseResponse, NetworkResponse extends BaseResponse>
            implements CacheLoader2<Result, NetworkResponse> {
        protected final com.pf.common.cache.CacheProviders2.JsonCache cache;
        public final String key;

        JsonKeyedCacheHelper(String key, com.pf.common.cache.CacheProviders2.JsonCache cache) {
            this.cache = cache;
            this.key = key;
        }

        public com.pf.common.cache.CacheProviders2.JsonCache getCache() {
            return cache;
        }

        @Override
        public Result loadResult() {
            return parseJson(cache.get(key));
        }

        /**
         * Stores the raw JSON and then parses that same JSON again. Callers get a new Result built
         * by parseJson, not the object they passed in. JSON that parseJson cannot read is still
         * stored, and the call returns null.
         */
        @Override
        public Result saveResponse(NetworkResponse response) {
            cache.put(key, response.getJson());
            return parseJson(response.getJson());
        }

        protected abstract Result parseJson(JSONObject jsonObject);

    }

    /**
     * Base for Gson helpers over a single-entry string store. The Type comes from the
     * NetworkResponse token, but loadResult returns Result, so both type arguments must describe
     * the same shape; each subclass in this file uses one class for both.
     */
    public abstract static class ObjectCacheHelper<Result, NetworkResponse> implements CacheLoader2<Result, NetworkResponse> {
        private final Gson gson;
        protected final com.pf.common.cache.CacheProviders2.StringPreferenceCache cache;

        private final Type type;

        protected ObjectCacheHelper(
                Gson gson,
                TypeToken<NetworkResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringPreferenceCache cache) {
            this.gson = gson;
            this.cache = cache;
            // Because callers pass an anonymous TypeToken subclass, getType keeps the full generic
            // type for Gson.
            this.type = typeToken.getType();
        }

        public com.pf.common.cache.CacheProviders2.StringPreferenceCache getCache() {
            return cache;
        }

        @Override
        public Result loadResult() {
            // If the store yields null, Gson returns null. Text that is not valid JSON for the
            // type makes Gson throw to the caller instead of returning null.
            return gson.fromJson(cache.get(), type);
        }

        public void storeResult(Result result) {
            // Serialized with the same Gson instance that loadResult uses, so the stored string
            // round-trips through a single configuration.
            cache.put(gson.toJson(result));
        }
    }

    /**
     * Per-key form of ObjectCacheHelper: each key holds its own Gson string inside one shared
     * StringCache.
     */
    public abstract static class StringKeyedCacheHelper<Result, NetworkResponse> implements CacheLoader2<Result, NetworkResponse> {
        private final Gson gson;
        protected final com.pf.common.cache.CacheProviders2.StringCache cache;
        private final Type type;
        public final String key;

        protected StringKeyedCacheHelper(
                String key,
                Gson gson,
                TypeToken<NetworkResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringCache cache) {
            this.gson = gson;
            this.cache = cache;
            this.type = typeToken.getType();
            this.key = key;
        }

        public com.pf.common.cache.CacheProviders2.StringCache getCache() {
            return cache;
        }

        @Override
        public Result loadResult() {
            // Reads only this helper's key. A null entry comes back as null, and malformed text
            // throws.
            return gson.fromJson(cache.get(key), type);
        }

        public void storeResult(Result result) {
            cache.put(key, gson.toJson(result));
        }
    }

    /**
     * A single Gson string under SKINCARE_STATUS with a one-day maximum age. The last-modified
     * time it holds drives the data-list validator below.
     */
    private static class SkincareStatusCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(
                    new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.SkincareStatusCacheProvider")),
                    PrimaryKey.SKINCARE_STATUS.key
            ).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }

    /**
     * Stores the response through Gson and returns the same object, so callers keep the instance
     * they passed in.
     */
    public static class SkincareStatusCacheHelper extends ObjectCacheHelper<SkincareListResponse, SkincareListResponse> {
        SkincareStatusCacheHelper(
                Gson gson,
                TypeToken<SkincareListResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringPreferenceCache cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public SkincareListResponse saveResponse(SkincareListResponse response) {
            storeResult(response);
            return response;
        }

        /**
         * The empty braces create an anonymous TypeToken subclass, which is how the type reaches
         * the base constructor.
         */
        static SkincareStatusCacheHelper create() {
            return new SkincareStatusCacheHelper(
                    GSON,
                    new TypeToken<SkincareListResponse>() {
                    },
                    new SkincareStatusCacheProvider()
            );
        }
    }

    /**
     * Shares the SkincareStatusCacheProvider preferences name and is kept apart by the
     * SKINCARE_DATA_LIST key. It sets no maximum age, so validity rests entirely on the validator.
     */
    private static class SkincareDataListCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(
                    new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.SkincareStatusCacheProvider")),
                    PrimaryKey.SKINCARE_DATA_LIST.key
            ).addValidator((preferences, key) -> createValidator(preferences, key)).build();

        }

        // Invalid once the skincare status reports a newer modification time than the one stored.
        private com.pf.common.cache.PreferenceCacheStore.CacheValidator createValidator(com.pf.common.utility.PreferencesWrapper store, String baseKey) {
            // The validator stores its timestamp under the base key plus "_last_modified". For
            // SKINCARE_DATA_LIST that is SKINCARE_DATA_LIST_last_modified.
            return new com.pf.common.cache.PreferenceCacheStore.CacheValidator(store, baseKey + "_last_modified") {
                @Override
                protected boolean isExpired() {
                    // Stale whenever the stored time is older than the status's time. With 100
                    // stored and a status reporting 150, the entry is stale; with 150 stored, it
                    // is valid. A never-written key reads as -1, so it is stale.
                    return store.getLong(key, -1L) < currentTimestamp();
                }

                @Override
                protected void update() {
                    // Records the status time current at this moment, so the entry stays valid
                    // until a later status reports a newer modification time.
                    store.putLongAndCommit(key, currentTimestamp());
                }

                // Any failure, such as an empty status store, gives 0. With nothing stored, -1 < 0
                // marks the entry stale; after update stores 0, 0 < 0 is false, so it counts as
                // valid until a real status arrives.
                private long currentTimestamp() {
                    try {
                        return JSONCacheProviders.INSTANCE.skincareStatusCacheHelper.loadResult().getSkincareListLastModified();
                    } catch (Throwable t) {
                        return 0;
                    }
                }
            };
        }


    }

    /**
     * Stores the brand catalog through Gson and returns the same object. Its store is reset by the
     * validator tied to the skincare status.
     */
    public static class SkincareDataListCacheHelper extends ObjectCacheHelper<BrandCatalogResponse, BrandCatalogResponse> {
        SkincareDataListCacheHelper(
                Gson gson,
                TypeToken<BrandCatalogResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringPreferenceCache cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public BrandCatalogResponse saveResponse(BrandCatalogResponse response) {
            storeResult(response);
            return response;
        }

        /**
         * The anonymous TypeToken subclass captures BrandCatalogResponse for the base constructor.
         */
        static SkincareDataListCacheHelper create() {
            return new SkincareDataListCacheHelper(
                    GSON,
                    new TypeToken<BrandCatalogResponse>() {
                    },
                    new SkincareDataListCacheProvider()
            );
        }
    }


    /**
     * Base for the Gson string providers. It only supplies key names, and each subclass picks one
     * when it builds its store.
     */
    private abstract static class YMKStringPreferenceCacheProvider extends com.pf.common.cache.CacheProviders2.StringPreferenceCache {
        /**
         * Key strings are spelled out, so renaming a constant does not change the preference key,
         * and existing entries stay readable.
         */
        protected enum PrimaryKey {
            SKINCARE_STATUS("SKINCARE_STATUS"),
            SKINCARE_DATA_LIST("SKINCARE_DATA_LIST"),
            GET_PRODUCTS_FOR_PERFECT_COLOR("GET_PRODUCTS_FOR_PERFECT_COLOR"),
            GET_SKU_BRAND_ORDER("GET_SKU_BRAND_ORDER"),
            GET_BANNER("GET_BANNER"),
            GET_RACING_MODE("GET_RACING_MODE"),
            GET_SKU_SET_ID_LIST("GET_SKU_SET_ID_LIST"),
            TOP_N_COLLECTION("TOP_N_COLLECTION");
            public final String key;

            PrimaryKey(String key) {
                this.key = key;
            }
        }
    }

    /**
     * Stores the banner list through Gson and returns the same object. Its store uses the
     * GET_BANNER key with a one-day age.
     */
    public static class BannerCacheHelper extends ObjectCacheHelper<ObjectListResponse, ObjectListResponse> {
        BannerCacheHelper(
                Gson gson,
                TypeToken<ObjectListResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringPreferenceCache cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public ObjectListResponse saveResponse(ObjectListResponse response) {
            storeResult(response);
            return response;
        }

        static BannerCacheHelper create() {
            return new BannerCacheHelper(
                    GSON,
                    new TypeToken<ObjectListResponse>() {
                    },
                    new BannerCacheProvider()
            );
        }
    }

    /**
     * Stores the ad-unit response through Gson and returns the same object. Its store uses the
     * GET_RACING_MODE key with a one-day age.
     */
    public static class RacingModeCacheHelper extends ObjectCacheHelper<AdUnitsResponse, AdUnitsResponse> {
        RacingModeCacheHelper(
                Gson gson,
                TypeToken<AdUnitsResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringPreferenceCache cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public AdUnitsResponse saveResponse(AdUnitsResponse response) {
            storeResult(response);
            return response;
        }

        static RacingModeCacheHelper create() {
            return new RacingModeCacheHelper(
                    GSON,
                    new TypeToken<AdUnitsResponse>() {
                    },
                    new RacingModeCacheProvider()
            );
        }
    }

    /**
     * Keyed by activity key in the shared makeup-collection store. Its constructor touches
     * JSONCacheProviders.INSTANCE, and each instance captures its own TypeToken.
     */
    static class MakeupCollectionCacheHelper extends StringKeyedCacheHelper<StoreItemListResponse, StoreItemListResponse> {
        protected MakeupCollectionCacheHelper(String activityKey) {
            super(activityKey, GSON, new TypeToken<StoreItemListResponse>() {
            }, JSONCacheProviders.INSTANCE.makeupCollectionProvider);
        }

        @Override
        public StoreItemListResponse saveResponse(StoreItemListResponse response) {
            storeResult(response);
            return response;
        }
    }

    /**
     * Backed by a named DatabaseSharedPreferences instance. No age limit or validator is set here.
     */
    private static class MakeupCollectionCacheProvider extends com.pf.common.cache.CacheProviders2.StringCache {
        @Override
        protected com.pf.common.utility.PreferencesWrapper createStore() {
            return new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupCollectionCacheProvider"));
        }
    }

    //region get SkuSetIdList cache factory
    public static class SkuSetIdListCacheHelper extends ObjectCacheHelper<SkuSetsResponse, SkuSetsResponse> {
        SkuSetIdListCacheHelper(
                Gson gson,
                TypeToken<SkuSetsResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringPreferenceCache cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public SkuSetsResponse saveResponse(SkuSetsResponse response) {
            storeResult(response);
            return response;
        }

        /**
         * The anonymous TypeToken subclass captures SkuSetsResponse for Gson.
         */
        static SkuSetIdListCacheHelper create() {
            return new SkuSetIdListCacheHelper(
                    GSON,
                    new TypeToken<SkuSetsResponse>() {
                    },
                    new SkuSetIdListCacheProvider()
            );
        }
    }


    /**
     * Uses the same named preferences instance as RacingModeCacheProvider; the GET_SKU_SET_ID_LIST
     * key keeps the two entries apart. It has a one-day maximum age.
     */
    private static class SkuSetIdListCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(
                    new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.GetRacingModeProvider")),
                    PrimaryKey.GET_SKU_SET_ID_LIST.key
            ).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }
    //endregion

    //region get racing mode cache factory
    private static class RacingModeCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            // Holds a single Gson string under GET_RACING_MODE with a one-day maximum age.
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(
                    new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.GetRacingModeProvider")),
                    PrimaryKey.GET_RACING_MODE.key
            ).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }
    //endregion

    //region  get banner cache factory
    private static class BannerCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            // Holds a single Gson string under GET_BANNER with a one-day maximum age, in its own
            // named preferences instance.
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(
                    new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.GetBannerCacheProvider")),
                    PrimaryKey.GET_BANNER.key
            ).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }
    //endregion

    //region get FilterCache cache factory
    public static final class FilterCacheHelper implements CacheLoader2<List<TemplateItem>, TemplateListResponse> {
        /**
         * Kept as given, so changes the caller makes to the collection before loadResult runs
         * change which entries are read.
         */
        private final Collection<String> keys;
        /**
         * Bound when the helper is created, which builds every cache if JSONCacheProviders has not
         * been initialized yet.
         */
        private final com.pf.common.cache.CacheProviders2.JsonCache cache = JSONCacheProviders.INSTANCE.filterCacheProvider;

        FilterCacheHelper(Collection<String> keys) {
            this.keys = keys;
        }

        // Returns null unless every requested key could be loaded.
        @Override
        public List<TemplateItem> loadResult() {
            // The list starts empty, so an empty key collection returns an empty list rather than
            // null.
            List<TemplateItem> items = com.google.common.collect.Lists.newArrayList();
            for (String key : keys) {
                try {
                    // Builds one TemplateItem per key in the collection's iteration order, so the
                    // result follows the order of the keys. A repeated key loads twice.
                    items.add(new TemplateItem(cache.get(key)));
                } catch (Exception e) {
                    // Null marks that building some item threw; the loop stops at that key.
                    items = null;
                    break;
                }
            }
            // For keys ["a","b"] that both load, the result holds two items. If "b" throws, the
            // result is null even though "a" loaded.
            return items == null || items.size() != keys.size() ? null : items;
        }

        /**
         * Writes each template under its own id, in list order. Templates whose ids are not in the
         * list keep their earlier entries.
         */
        public void saveFilters(List<TemplateItem> entries) {
            for (TemplateItem e : entries) {
                cache.put(e.getId(), e.toJson());
            }
        }

        @Override
        public List<TemplateItem> saveResponse(TemplateListResponse response) {
            // Returns the response's templates as given, not a copy read back from the store.
            saveFilters(response.getTemplates());
            return response.getTemplates();
        }

        public com.pf.common.cache.CacheProviders2.CacheConfig getCache() {
            // Exposes the store's configuration rather than the store itself, so callers cannot
            // put or get through this method.
            return cache.getConfig();
        }
    }


    //endregion

    //region GetProductsForPerfectColor

    public static class ProductsForPerfectColorCacheHelper extends ObjectCacheHelper<GuidListResponse, GuidListResponse> {
        ProductsForPerfectColorCacheHelper(
                Gson gson,
                TypeToken<GuidListResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringPreferenceCache cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public GuidListResponse saveResponse(GuidListResponse response) {
            storeResult(response);
            return response;
        }

        /**
         * The anonymous TypeToken subclass captures GuidListResponse for Gson.
         */
        static ProductsForPerfectColorCacheHelper create() {
            return new ProductsForPerfectColorCacheHelper(
                    GSON,
                    new TypeToken<GuidListResponse>() {
                    },
                    new ProductsForPerfectColorCacheProvider()
            );
        }
    }

    private static class ProductsForPerfectColorCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            // Holds a single Gson string under GET_PRODUCTS_FOR_PERFECT_COLOR with a one-day
            // maximum age.
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(
                    new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.GetProductsForPerfectColorCacheProvider")),
                    PrimaryKey.GET_PRODUCTS_FOR_PERFECT_COLOR.key
            ).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }
    //endregion

    //region  TopNMakeupCollection cache factory
    private static class TopNMakeupCollectionCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            // Holds a single Gson string under TOP_N_COLLECTION with a one-day maximum age.
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(
                    new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.TopNMakeupCollectionCacheProvider")),
                    PrimaryKey.TOP_N_COLLECTION.key
            ).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }

    /**
     * Stores the sync list through Gson and returns the same object, and it is registered with the
     * other stores in JSONCacheProviders.
     */
    static class TopNMakeupCollectionCacheHelper extends ObjectCacheHelper<SyncListResponse, SyncListResponse> {
        TopNMakeupCollectionCacheHelper(
                Gson gson,
                TypeToken<SyncListResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringPreferenceCache cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public SyncListResponse saveResponse(SyncListResponse response) {
            storeResult(response);
            return response;
        }

        static TopNMakeupCollectionCacheHelper create() {
            return new TopNMakeupCollectionCacheHelper(
                    GSON,
                    new TypeToken<SyncListResponse>() {
                    },
                    new TopNMakeupCollectionCacheProvider()
            );
        }
    }
    //endregion


    public static class SkuBrandOrderCacheHelper extends ObjectCacheHelper<VendorsResponse, VendorsResponse> {
        SkuBrandOrderCacheHelper(
                Gson gson,
                TypeToken<VendorsResponse> typeToken,
                com.pf.common.cache.CacheProviders2.StringPreferenceCache cache) {
            super(gson, typeToken, cache);
        }

        @Override
        public VendorsResponse saveResponse(VendorsResponse response) {
            storeResult(response);
            return response;
        }

        /**
         * The anonymous TypeToken subclass captures VendorsResponse for Gson.
         */
        static SkuBrandOrderCacheHelper create() {
            return new SkuBrandOrderCacheHelper(
                    GSON,
                    new TypeToken<VendorsResponse>() {
                    },
                    new SkuBrandOrderCacheProvider()
            );
        }
    }


    private static class SkuBrandOrderCacheProvider extends YMKStringPreferenceCacheProvider {
        @Override
        protected com.pf.common.cache.PreferenceCacheStore createStore() {
            // The two literals are joined into one preferences name at compile time. The entry
            // sits under GET_SKU_BRAND_ORDER with a one-day age.
            return new com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder(
                    new com.pf.common.utility.PreferencesWrapper(DatabaseSharedPreferences.getInstance("rashi.face.beauty.makeup.camera.onetapmakeover." +
                            "utility.networkcache.GetSkuBrandOrderCacheProvider")),
                    PrimaryKey.GET_SKU_BRAND_ORDER.key
            ).addMaxAge(1, TimeUnit.DAYS).build();
        }
    }

    private static final class LauncherFeedCacheProvider extends YMKJSONPreferenceCacheProvider {

        @Override
        protected PreferenceCacheStore createStore() {
            // Combines a one-day maximum age with the account-country validator, so the feed is
            // judged both by its age and by the country it was stored for.
            return new PreferenceCacheStoreBuilder(
                    new PreferencesWrapper(
                            "rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.GetLauncherFeedCacheProvider"
                    ),
                    PrimaryKey.GET_LAUNCHER_FEED.key
            ).addMaxAge(1, TimeUnit.DAYS).addValidator(new ValidatorFactory() {
                @Override
                public CacheValidator create(PreferencesWrapper store, String key) {
                    // Each create call returns a new validator bound to the store and key the
                    // builder passes in.
                    return new CountryKeyedPreference(store, key);
                }
            }).build();
        }
    }

    // Invalid once the account country differs from the one stored with the cache.
    private static final class CountryKeyedPreference extends CacheValidator {
        CountryKeyedPreference(PreferencesWrapper store, String key) {
            // Stores the country under the base key plus "_COUNTRY"; for GET_LAUNCHER_FEED that is
            // GET_LAUNCHER_FEED_COUNTRY.
            super(store, key + "_COUNTRY");
        }

        @Override
        protected boolean isExpired() {
            // Stale when the stored country differs from the current one. With nothing stored, ""
            // versus "US" is stale; with "US" stored and a current country of "US", it is valid
            // until the country changes to "JP". TextUtils.equals treats two nulls as equal.
            return !TextUtils.equals(
                    store.getString(key, ""),
                    AccountManager.getCountry()
            );
        }

        @Override
        protected void update() {
            // Records the country current at save time, which is the value later isExpired calls
            // compare against.
            store.putStringAndCommit(
                    key,
                    AccountManager.getCountry()
            );
        }
    }

    /**
     * Base for the single-entry JSON providers. It only supplies key names, and each subclass
     * picks one when building its PreferenceCacheStore.
     */
    private abstract static class YMKJSONPreferenceCacheProvider extends JsonPreferenceCache {

        protected enum PrimaryKey {
            STATUS("STATUS"),
            FULL_TREE("FULL_TREE"),
            EDIT_TREE("EDIT_TREE"),
            LIVE_TREE("LIVE_TREE"),
            BUILT_IN_COLOR("BUILT_IN_COLOR"),
            /**
             * Used by LauncherFeedCacheProvider as the base key; the country validator derives its
             * own key from it.
             */
            GET_LAUNCHER_FEED("GET_LAUNCHER_FEED" ),
            GET_BANNER( "GET_BANNER");

            public final String key;

            PrimaryKey(String key) {
                this.key = key;
            }
        }

    }

    /**
     * Base for ExpiringJsonCache providers. Its only key, GET_CUSTOMER_INFO, is the one
     * GetCustomerInfoCacheProvider registers a one-day expiry for.
     */
    private abstract static class YMKPeriodicNetworkCacheProvider extends ExpiringJsonCache {

        protected enum PrimaryKey {
            GET_CUSTOMER_INFO("GET_CUSTOMER_INFO");
            public final String key;

            PrimaryKey(String key) {
                this.key = key;
            }
        }
    }
}
