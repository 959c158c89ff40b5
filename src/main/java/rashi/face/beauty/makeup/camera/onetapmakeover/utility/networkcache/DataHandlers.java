/*
 * Caching strategies that sit between network requests and local storage. Each class fills
 * AbstractCacheSource's three hooks: getMetadata builds a CacheConfig whose enabled flag the class
 * computes, loadCached returns a future that holds a stored result or fails (mostly with
 * CacheMissingException), and convert takes a fresh network response, writes it to storage and
 * returns the result type. Storage differs by class: JSON cache helpers from CacheProviders,
 * SQLite DAOs on YmkDatabase, preference keys, CacheDatabase and DatabaseManager's second DAO.
 * BaseCacheStrategy and its three provider-typed subclasses let most handlers just pass a helper
 * to a constructor. Some strategies share state through preference keys such as
 * "MAKEUP_TEMPLATE_LANGUAGE", and TreeDataHandler and NoticeDataHandler read the ApiResponse that
 * StatusDataHandler saved through statusHelper, so their staleness checks depend on it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache;

import static com.pf.common.base.Preconditions2.checkNotNull;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.base.Preconditions2;
import com.pf.common.cache.CacheProviders2;
import com.pf.common.cache.PreferenceCacheStore;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.CacheStrategies.AbstractCacheSource;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.Log;
import com.pf.common.utility.Parsers;
import com.pf.common.utility.PreferencesWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.TransactionHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilm;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilmMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.Category;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.contest.ContestCacheDAO;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MKCategoryV2Status;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupCategory;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupCategoryDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BeautyFilmListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ButtonPostResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CategoryResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ContestListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GuidListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ItemMapResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TemplateListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SystemNoticeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.NoticeListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.PageListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ProductListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.RecommendationResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ShopTheLookResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SyncListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TimestampResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.UrlResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.UuidResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandCatalogResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.BrandListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.SkincareListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.state.NewBadgeState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuMetadataManager.BrandStoreSettingProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ModifiedDateCacheUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.BeautyTipCategoryActivity;

/**
 * Namespace-only holder; every strategy is a static nested class, and the instances keep no state
 * across one another except through the shared caches, databases and preferences they touch.
 */
public final class DataHandlers {

    /**
     * Caches the status ApiResponse through the shared statusHelper, and on every network refresh
     * also pushes its timestamps into NetworkManager2's NewBadgeState.
     */
    public static class StatusDataHandler extends ProviderResponseHandler<ApiResponse, ApiResponse> {
        StatusDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.statusHelper);
        }

        @Override
        public ApiResponse convert(ApiResponse response) {
            // The base convert saves the response through statusHelper and returns the helper's
            // result; the badge updates below read the raw response, not that returned value.
            final ApiResponse status = super.convert(response);

            final NetworkManager2 networkManager = NetworkManager2.getInstance();
            final long tsSuggestion = response.getSuggestionLastModified();
            // Maps category id to that category's lastModified. A HashMap put means that when an
            // id appears twice, the later category's timestamp wins: ids [7, 7] with times [100,
            // 200] leave {7=200}.
            final Map<Long, Long> mapLastModified = new HashMap<>();
            Collection<Category> categories = response.getCategories();
            // A null category collection still yields an empty map, so the BeautyTip badge is
            // updated with the suggestion timestamp alone.
            if (categories != null) {
                for (Category category : categories) {
                    final long timeStamp = category.getLastModified();
                    mapLastModified.put(category.getCategoryId(), timeStamp);
                }
            }
            // The BeautyTip badge gets two inputs: the suggestion timestamp, filed under
            // BeautyTipCategoryActivity.DEFAULT_CATEGORY_ID, and the per-category map built above.
            networkManager.getNewBadgeState().setLastModified(
                    NewBadgeState.BadgeDataType.BeautyTip,
                    tsSuggestion,
                    BeautyTipCategoryActivity.DEFAULT_CATEGORY_ID,
                    mapLastModified
            );
            long tsExtra = response.getExtraLastModified();
            // The Extra badge type takes a single timestamp, with no per-category breakdown.
            networkManager.getNewBadgeState().setLastModified(NewBadgeState.BadgeDataType.Extra, tsExtra);
            saveStatusBadges(status);
            return status;
        }

        /**
         * Null-tolerant on two levels: a null response skips both reads, and each status object is
         * checked on its own before its timestamp is read.
         */
        private void saveStatusBadges(ApiResponse response) {
            MKCategoryV2Status mkCategoryV2Status = response != null ? response.getMKCategoryV2Status() : null;
            ApiResponse.MkStatus mkStatus = response != null ? response.getMkStatus() : null;
            if (mkStatus != null) {
                mkStatus.getLastModified();
            }
            if (mkCategoryV2Status != null) {
                mkCategoryV2Status.getLastModified();
            }
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return super.getMetadata();
        }

        @Override
        public String toString() {
            return "[GetStatusDataHandler]";
        }
    }

    /**
     * Behaviour comes entirely from CachedHandlerBase; this class only binds the shared
     * skuSetIDListHelper, and the cached and network types are the same.
     */
    static class SkuSetIdListHandler extends CachedHandlerBase<SkuSetsResponse, SkuSetsResponse> {
        SkuSetIdListHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuSetIDListHelper);
        }
    }

    /**
     * Binds the shared skuBrandOrderCacheHelper to CachedHandlerBase; load, save and the enabled
     * flag all come from that helper.
     */
    static class SkincareBrandOrderHandler extends CachedHandlerBase<VendorsResponse, VendorsResponse> {
        SkincareBrandOrderHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuBrandOrderCacheHelper);
        }
    }

    /**
     * Binds the shared productsForPerfectColorCacheHelper; no behaviour of its own beyond the base
     * class.
     */
    static class PerfectColorProductsHandler extends CachedHandlerBase<GuidListResponse, GuidListResponse> {
        PerfectColorProductsHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.productsForPerfectColorCacheHelper);
        }
    }

    /**
     * Binds the shared topNMakeupCollectionHelper to CachedHandlerBase with no extra logic.
     */
    static class TopNMakeupCollectionHandler extends CachedHandlerBase<SyncListResponse, SyncListResponse> {
        TopNMakeupCollectionHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.topNMakeupCollectionHelper);
        }
    }

    /**
     * Binds the shared racingModeHelper; AdUnitsResponse is both the stored and the returned type.
     */
    static class RacingModeHandler extends CachedHandlerBase<AdUnitsResponse, AdUnitsResponse> {
        RacingModeHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.racingModeHelper);
        }
    }

    /**
     * Keyed customer-info cache. Each instance builds its own CustomerInfoCacheHelper for
     * cacheKey, and getMetadata replaces the provider's config with one built only from
     * needsRefresh.
     */
    static final class ProductIdCacheStrategy extends CacheProviderBaseHandler<CustomerInfoResponse, CustomerInfoResponse> {

        /**
         * Kept alongside the helper because needsRefresh looks the entry up by this key directly
         * on the provider's cache.
         */
        private final String cacheKey;

        ProductIdCacheStrategy(final String cacheKey) {
            super(new CacheProviders.CustomerInfoCacheHelper(cacheKey));
            this.cacheKey = cacheKey;
        }

        /**
         * True when no entry is cached for cacheKey, or when the provider's cache config is already
         * enabled.
         */
        public boolean needsRefresh() {
            // The || short-circuits, so the provider's config is only read when an entry for
            // cacheKey exists.
            return provider.getCache().get(cacheKey) == null ||
                    provider.getCache().getConfig().enabled;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // Only the enabled flag is set; every other CacheConfig field keeps the builder's
            // default, so the provider's other settings are not carried over.
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(needsRefresh()).build();
        }
    }

    /**
     * Turns the launcher feed into an ordered list of local card names. The cached path and the
     * network path both end in cardsFor, so both apply the same mapping, defaults and forced live
     * card.
     */
    public static final class LauncherCardCacheStrategy
            extends AbstractCacheSource<List<String>, GetLauncherFeedResponse> {

        /**
         * A fresh LauncherFeedCacheHelper per strategy instance, unlike the handlers that share
         * JSONCacheProviders.INSTANCE helpers.
         */
        private final CacheProviders.LauncherFeedCacheHelper feedHelper = new CacheProviders.LauncherFeedCacheHelper();
        /**
         * Fallback order returned when there is no feed or the feed's result list is empty.
         */
        private final String[] defaultCards = {
                "card_horoscope", "card_live_brand_schedule", "card_live_schedule", "card_target",
                "card_feature_room", "card_trending"};

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return feedHelper.getCache().getConfig();
        }

        @Override
        public ListenableFuture<List<String>> loadCached() {
            // Does not return a failed future: a null feed from loadResult turns into the default
            // card list. An exception from loadResult would be thrown directly rather than wrapped
            // in a future.
            GetLauncherFeedResponse feed = (GetLauncherFeedResponse) feedHelper.loadResult();
            return Futures.immediateFuture(cardsFor(feed));
        }

        @Override
        public List<String> convert(GetLauncherFeedResponse value) {
            // The raw response is stored and the mapping is rerun on every load, so a change to
            // mapCards also applies to feeds cached earlier.
            feedHelper.saveResponse(value);
            return cardsFor(value);
        }

        private List<String> cardsFor(GetLauncherFeedResponse feed) {
            List<String> defaultCardList = Arrays.asList(defaultCards);

            // Only a null feed or an empty result list falls back to the defaults. A non-empty
            // list of unrecognised ids goes to mapCards and can come back empty.
            if (feed == null || CollectionUtils.isEmpty((Collection<?>) feed.getResultList())) {
                return defaultCardList;
            }
            return mapCards(feed.getResultList());

        }

        /**
         * Maps server card ids to local card names in feed order. Null items, null ids and unknown
         * ids are dropped, and "action_card" expands to two cards. For example, ["trending",
         * "action_card", "x"] becomes [card_trending, card_target, card_feature_room].
         */
        private static List<String> mapCards(final Iterable<GetLauncherFeedResponse.ResultListItem> cardIds) {
            final List<String> cards = new ArrayList<>();

            // A null iterable yields an empty list here, not the defaults. If the force flag below
            // is off, a feed of only unknown ids such as ["x"] is returned as [].
            if (cardIds != null) {
                for (GetLauncherFeedResponse.ResultListItem item : cardIds) {
                    if (item == null || item.cardId == null) {
                        continue;
                    }
                    switch (item.cardId) {
                        case "daily_horoscope": {
                            cards.add("card_horoscope");
                            break;
                        }
                        case "live_banner_1": {
                            cards.add("card_live_schedule");
                            break;
                        }
                        case "action_card": {
                            cards.add("card_target");
                            cards.add("card_feature_room");
                            break;
                        }
                        case "trending": {
                            cards.add("card_trending");
                            break;
                        }
                        case "training": {
                            cards.add("card_live_brand_schedule");
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            Log.d("LaunchCard original:" + cards);
            // Read from BeautyCircleLogger's boolean store under "pref_force_enable", defaulting
            // to false, so the forced live card is off unless that value is set.
            final boolean supportLiving = BeautyCircleLogger.getInstance().getBoolean("pref_force_enable", false);
            if (supportLiving) {
                // The card is only added when missing, so a feed that already maps "live_banner_1"
                // gets no second live card.
                if (!cards.contains("card_live_schedule")) {

                    // Places the live card directly after card_live_brand_schedule. For
                    // [card_horoscope, card_live_brand_schedule, card_trending], the index is 1,
                    // so the card is inserted at 2, giving [card_horoscope,
                    // card_live_brand_schedule, card_live_schedule, card_trending].
                    int posLiveScheduleCard = cards.indexOf("card_live_brand_schedule");
                    if (posLiveScheduleCard != -1) {
                        int pos = posLiveScheduleCard + 1;
                        cards.add(pos, "card_live_schedule");
                        Log.d("LaunchCard No Live Card, insert After card_live_schedule, Pos:" + pos);
                    } else {
                        // Without the brand schedule card, the live card goes at the end; an empty
                        // list becomes [card_live_schedule].
                        cards.add("card_live_schedule");
                        Log.d("LaunchCard No Live Card, Add card at last Pos.");
                    }
                }
                Log.d("LaunchCard (Force Live):" + cards);
            }
            return cards;
        }
    }

    /**
     * Binds BaseCacheStrategy to an ObjectCacheHelper and reports that helper's cache config
     * unchanged as the metadata.
     */
    public static abstract class CachedHandlerBase<Result, NetworkResponse>
            extends BaseCacheStrategy<Result, NetworkResponse, CacheProviders.ObjectCacheHelper<Result, NetworkResponse>> {

        /**
         * The same helper the base class keeps privately; it is held again here so getMetadata and
         * subclasses can reach getCache.
         */
        protected final CacheProviders.ObjectCacheHelper<Result, NetworkResponse> provider;

        protected CachedHandlerBase(CacheProviders.ObjectCacheHelper<Result, NetworkResponse> provider) {
            super(provider);
            this.provider = provider;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return this.provider.getCache().getConfig();
        }
    }

    /**
     * Caches one JSON document in a ModifiedDateCacheUtils slot together with a timestamp. An
     * instance is built with the timestamp it represents, and reports enabled while that timestamp
     * is later than the stored one.
     */
    static class ModifiedDateCacheHandler<Response> extends AbstractCacheSource<Response, Response> {

        /**
         * Written into the slot as the last-modified date, but only after the JSON for this
         * instance has been stored.
         */
        private final long cacheTime;
        private final ModifiedDateCacheUtils cacheUtils;
        private final JsonConverter<Response> converter;

        ModifiedDateCacheHandler(long cacheTime,
                                 final ModifiedDateCacheUtils cacheUtils,
                                 final JsonConverter<Response> converter) {
            this.cacheTime = cacheTime;
            // A null cache slot or converter is rejected when the handler is built, not when it is
            // first used.
            this.cacheUtils = checkNotNull(cacheUtils);
            this.converter = checkNotNull(converter);
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // Strict comparison, so equal timestamps count as current: with 1000 stored, a
            // cacheTime of 1000 gives false and 1001 gives true.
            final boolean newerThanCache = this.cacheTime > cacheUtils.getLastModifiedDate();
            return new CacheProviders2.CacheConfig.CacheConfigBuilder()
                    .setEnabled(newerThanCache)
                    .build();
        }

        @Override
        public ListenableFuture<Response> loadCached() {
            try {
                // Both a missing JSON (checkNotNull throws) and a converter parse failure end up
                // as a failed future carrying the thrown error.
                return Futures.immediateFuture(converter.fromJson(checkNotNull(cacheUtils.getCachedJson())));
            } catch (Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
        }

        @Override
        public Response convert(Response response) {
            // A null response throws straight out of convert before anything is stored; it is not
            // turned into a failed future.
            checkNotNull(response);
            // JSON is written before the date. If toJson refuses the response or setCachedJson
            // throws, the date is not advanced, the response is still returned, and later
            // instances with the same cacheTime keep reporting enabled.
            try {
                final JSONObject json = converter.toJson(response);
                cacheUtils.setCachedJson(json);
                cacheUtils.setLastModifiedDate(this.cacheTime);
            } catch (Throwable throwable) {
                // ignore
            }
            return response;
        }
    }

    /**
     * Subscription ids stored as the response's string form in CacheDatabase under
     * "KEY_YMK_SUBSCRIPTION_ID"; whether the flag is enabled is left entirely to
     * IAPPreferences.shouldRequestSubscriptionId.
     */
    static class SubscriptionIdsStrategy
            extends AbstractCacheSource<ArrayList<String>, GetSubscriptionIdsResponse> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            final boolean enabled = IAPPreferences.shouldRequestSubscriptionId();
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(enabled).build();
        }

        @Override
        public ListenableFuture<ArrayList<String>> loadCached() {
            ArrayList<String> result;
            try {
                // Any failure, such as a missing row or unparsable text, is caught and yields an
                // empty list, so loadCached does not return a failed future here.
                result = Model.fromJson(GetSubscriptionIdsResponse.class,
                        CacheDatabase.getCacheDao().get("KEY_YMK_SUBSCRIPTION_ID")).result;
                if (result == null) {
                    result = new ArrayList<>();
                }
            } catch (Exception e) {
                result = new ArrayList<>();
            }
            return Futures.immediateFuture(result);
        }

        @Override
        public ArrayList<String> convert(GetSubscriptionIdsResponse response) {
            IAPPreferences.setLastSubscriptionIdRequestTime(System.currentTimeMillis());
            // loadCached reads this row back with Model.fromJson, so the response's toString
            // output must be JSON that Model can parse into GetSubscriptionIdsResponse.
            CacheDatabase.getCacheDao().put("KEY_YMK_SUBSCRIPTION_ID", response.toString());
            // A null result is normalised to an empty list, matching the fallback in loadCached.
            return (response.result != null) ? response.result : new ArrayList<String>();
        }

    }

    /**
     * Delegates to a FilterCacheHelper built with the given test-mode device list; this class only
     * adapts the helper's results into futures.
     */
    static final class ProductListCacheStrategy extends AbstractCacheSource<List<TemplateItem>, TemplateListResponse> {
        private final CacheProviders.FilterCacheHelper helper;

        ProductListCacheStrategy(final List<String> testModeDevices) {
            helper = new CacheProviders.FilterCacheHelper(testModeDevices);
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // Unlike the other helpers, FilterCacheHelper.getCache() already yields the
            // CacheConfig itself.
            return helper.getCache();
        }

        @Override
        public ListenableFuture<List<TemplateItem>> loadCached() {
            // A null from loadResult counts as a miss.
            final List<TemplateItem> filters = helper.loadResult();
            // Only a null result counts as a miss; an empty list is still returned as a cache hit.
            if (filters != null) {
                return Futures.immediateFuture(filters);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public List<TemplateItem> convert(final TemplateListResponse listResponseTemplate) {
            // The list that saveResponse hands back is what callers receive.
            return helper.saveResponse(listResponseTemplate);
        }
    }

    /**
     * Promotion pages stored one JSON entry per page id in the shared promotionPageCache, limited
     * to the ids given at construction.
     */
    static class PromotionPageCacheStrategy extends AbstractCacheSource<PageListResponse.PageLookup, PageListResponse> {

        private final CacheProviders2.JsonCache promotionPageCache = CacheProviders.JSONCacheProviders.INSTANCE.promotionPageCache;
        private final Collection<String> pageIds;

        PromotionPageCacheStrategy(final Collection<String> pageIds) {
            this.pageIds = checkNotNull(pageIds);
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // No flag is set, so enabled keeps the builder's default value.
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().build();
        }

        @Override
        public ListenableFuture<PageListResponse.PageLookup> loadCached() {
            // One-element holder for the lookup built inside the try block.
            final PageListResponse.PageLookup[] result = new PageListResponse.PageLookup[1];
            try {
                // Every requested id must produce a PageInfo; any exception while reading or
                // wrapping an entry fails the whole lookup rather than returning a partial map.
                Map<String, PageListResponse.PageInfo> pages = new HashMap<>();
                for (String pageId : pageIds) {
                    final JSONObject json = promotionPageCache.get(pageId);
                    pages.put(pageId, new PageListResponse.PageInfo(json));
                }
                result[0] = PageListResponse.PageLookup.of(pages);
            } catch (Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
            return Futures.immediateFuture(result[0]);
        }

        @Override
        public PageListResponse.PageLookup convert(final PageListResponse w) {
            // Only requested ids that the response contains are written; other pages in the
            // response are not stored. The returned lookup, though, is built from the whole
            // response.
            for (String id : pageIds) {
                PageListResponse.PageInfo pageInfo = w.getPage(id);
                if (pageInfo != null) {
                    promotionPageCache.put(id, pageInfo.json);
                }
            }
            return PageListResponse.PageLookup.fromResponse(w);
        }
    }

    /**
     * Banner results per ad unit type and locale, stored in two places: BannerPreferences when
     * BannerUtils asks for it, and the shared bannerHelper only for the default landing brand
     * type.
     */
    static class BannerCacheStrategy extends AbstractCacheSource<ObjectListResponse, ObjectListResponse> {

        private final CacheProviders.BannerCacheHelper bannerHelper = CacheProviders.JSONCacheProviders.INSTANCE.bannerCacheHelper;
        private final String adUnitType;
        private final String locale;

        BannerCacheStrategy(final String adUnitType, final String locale) {
            this.adUnitType = adUnitType;
            this.locale = locale;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return bannerHelper.getCache().getConfig();
        }

        @Override
        public ListenableFuture<ObjectListResponse> loadCached() {
            // Whatever bannerHelper holds, including null, is returned as a successful future; a
            // miss does not fail.
            return Futures.immediateFuture(bannerHelper.loadResult());
        }

        @Override
        public ObjectListResponse convert(final ObjectListResponse result) {
            // BannerUtils.shouldRefetch decides whether to persist this result as Gson JSON in
            // BannerPreferences for the ad unit type and to stamp that type's request time with
            // the current clock.
            if (BannerUtils.shouldRefetch(adUnitType, locale, result)) {
                final String propertiesJson = GsonBaseResponse.GSON.toJson(result, ObjectListResponse.class);
                BannerPreferences.saveResult(adUnitType, propertiesJson);
                BannerPreferences.setLastRequestTime(adUnitType, System.currentTimeMillis());
            }
            // Only DEFAULT_LANDING_BRAND results reach bannerHelper, which is also the only source
            // loadCached reads.
            if (BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType().equals(adUnitType)) {
                bannerHelper.saveResponse(result);
            }
            return result;
        }

    }

    /**
     * One MakeupCollectionCacheHelper per key; load, save and the flag all come from
     * ProviderBackedHandler.
     */
    static class StringKeyedApiHandler extends ProviderBackedHandler<StoreItemListResponse, StoreItemListResponse> {
        StringKeyedApiHandler(final String key) {
            super(new CacheProviders.MakeupCollectionCacheHelper(key));
        }
    }

    /**
     * Film pages for one category, stored in SQLite by absolute index. The category's lastModified
     * in the status response, compared with the value saved in preferences, decides when stored
     * pages are discarded.
     */
    static final class FilmListCacheStrategy
            extends AbstractCacheSource<Collection<BeautyFilm>, BeautyFilmListResponse> {

        private final ApiResponse status;
        private final long categoryId;
        /**
         * startIndex is the first absolute slot of the page and count is the page size; together
         * they pick the rows read and written.
         */
        private final int startIndex, count;

        FilmListCacheStrategy(final ApiResponse status,
                              final long categoryId,
                              final int startIndex,
                              final int count) {
            this.categoryId = categoryId;
            this.startIndex = startIndex;
            this.count = count;
            // The status is required because every staleness check reads the category's
            // lastModified from it.
            this.status = Preconditions2.checkNotNull(status);
        }
        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(isNewerThanCache()).build();
        }

        @Override
        public ListenableFuture<Collection<BeautyFilm>> loadCached() {
            final SQLiteDatabase db = YmkDatabase.getReadableDb();
            final Collection<BeautyFilm> films = new ArrayList<>();
            // Reads slots startIndex to startIndex + count - 1; missing rows are skipped rather
            // than stopping the loop.
            for (int i = 0; i < count; i++) {
                final BeautyFilm film = BeautyFilmMetadataDao.get(db, startIndex + i, categoryId);
                if (film != null) {
                    films.add(film);
                }
            }
            // The category's total film count as saved by convert, or 0 when none has been
            // recorded.
            final long lastCount = PreferenceHelper.getBeautyFilmCount(categoryId, 0L);
            // a short page is still a hit when it ends exactly at the last known film
            if (films.size() != count &&
                    !(lastCount > 0 && startIndex + films.size() == lastCount + 1)) {
                // With count 10, startIndex 21 and a saved total of 25, rows 21 to 25 give 5
                // films, and 21 + 5 equals 25 + 1, so this is a hit. With no saved total (0), any
                // short page is a miss.
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
            return Futures.immediateFuture(films);
        }

        @Override
        public Collection<BeautyFilm> convert(final BeautyFilmListResponse response) {
            final SQLiteDatabase db = YmkDatabase.getWritableDb();
            // The category is wiped only when the status is newer. The check runs before the
            // preference is updated below, so only the first page saved after a status change
            // clears older pages, and later pages add to it.
            if (isNewerThanCache()) {
                BeautyFilmMetadataDao.deleteByCategory(db, categoryId);
            }
            final Collection<BeautyFilm> films = response.getFilms();
            if (CollectionUtils.isEmpty(films)) {
                // An empty page throws out of convert, possibly after the category was already
                // wiped above.
                throw new NullPointerException("film list is empty");
            }
            int index = startIndex;
            for (BeautyFilm film : films) {
                // Films take consecutive slots starting at startIndex, in the collection's
                // iteration order.
                BeautyFilmMetadataDao.insert(db, index++, categoryId, film);
            }
            // [important] write down the category_id/last modified time/total count combination
            PreferenceHelper.setLong(String.valueOf(categoryId), getLastModifiedTime());
            // The server's total count feeds the end-of-list rule in loadCached.
            PreferenceHelper.setBeautyFilmCount(categoryId, response.getTotalCount());
            return films;
        }

        private boolean isNewerThanCache() {
            // The preference is keyed by the category id as a string and defaults to 0, so a
            // category never saved is stale whenever its lastModified is above 0.
            return PreferenceHelper.getLong(String.valueOf(categoryId), 0L) < getLastModifiedTime();
        }

        private long getLastModifiedTime() {
            // Returns the first matching category's lastModified, or 0 when the status has no
            // categories or none matches.
            final Collection<Category> beautyCategories = status.getCategories();
            final int count = CollectionUtils.isEmpty(beautyCategories) ? 0 : beautyCategories.size();
            if (count > 0) {
                for (Category category : beautyCategories) {
                    if (category.getCategoryId() == categoryId) {
                        return category.getLastModified();
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Network-only product list: always enabled, loadCached always misses, and convert passes the
     * response through without storing it.
     */
    static final class ProductResponseCacheStrategy
            extends AbstractCacheSource<ProductListResponse, ProductListResponse> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public ListenableFuture<ProductListResponse> loadCached() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ProductListResponse convert(final ProductListResponse response) {
            return response;
        }
    }

    /**
     * Network-only device info; identical pattern to ProductResponseCacheStrategy: enabled, always
     * a miss, identity convert.
     */
    static final class DeviceInfoCacheStrategy
            extends AbstractCacheSource<DeviceInfoResponse, DeviceInfoResponse> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public ListenableFuture<DeviceInfoResponse> loadCached() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public DeviceInfoResponse convert(final DeviceInfoResponse response) {
            return response;
        }
    }

    /**
     * Network-only UUID response; nothing is stored and every cache load fails with
     * CacheMissingException.
     */
    static final class UuidCacheStrategy
            extends AbstractCacheSource<UuidResponse, UuidResponse> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public ListenableFuture<UuidResponse> loadCached() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public UuidResponse convert(final UuidResponse response) {
            return response;
        }
    }

    /**
     * Network-only timestamp response with the same always-miss, identity-convert pattern.
     */
    static final class TimestampCacheStrategy
            extends AbstractCacheSource<TimestampResponse, TimestampResponse> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public ListenableFuture<TimestampResponse> loadCached() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public TimestampResponse convert(final TimestampResponse response) {
            return response;
        }
    }

    /**
     * Network-only recommendations; the cache side never produces a value.
     */
    static final class RecommendationCacheStrategy
            extends AbstractCacheSource<RecommendationResponse, RecommendationResponse> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public ListenableFuture<RecommendationResponse> loadCached() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public RecommendationResponse convert(final RecommendationResponse response) {
            return response;
        }
    }

    /**
     * Network-only URL response; convert returns the response object unchanged.
     */
    static final class UrlCacheStrategy
            extends AbstractCacheSource<UrlResponse, UrlResponse> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public ListenableFuture<UrlResponse> loadCached() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public UrlResponse convert(final UrlResponse response) {
            return response;
        }
    }

    /**
     * A second network-only UrlResponse strategy whose behaviour matches UrlCacheStrategy exactly.
     */
    static final class SecondaryUrlCacheStrategy
        extends AbstractCacheSource<UrlResponse, UrlResponse> {

    @Override
    public CacheProviders2.CacheConfig getMetadata() {
        return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
    }

    @Override
    public ListenableFuture<UrlResponse> loadCached() {
        return Futures.immediateFailedFuture(new CacheMissingException());
    }

    @Override
    public UrlResponse convert(final UrlResponse response) {
        return response;
    }
}

    /**
     * Network-only brand activation response; every load is a miss and nothing is persisted.
     */
    static final class BrandActivationCacheStrategy
            extends AbstractCacheSource<BrandActivationResponse, BrandActivationResponse> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public ListenableFuture<BrandActivationResponse> loadCached() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandActivationResponse convert(final BrandActivationResponse response) {
            return response;
        }
    }

    /**
     * Binds the shared skincareDataListCacheHelper; the brand catalog it caches supplies the brand
     * and product references used by the two skincare strategies below.
     */
    static class SkincareDataListHandler extends
            CachedHandlerBase<BrandCatalogResponse, BrandCatalogResponse> {

        SkincareDataListHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareDataListCacheHelper);
        }
    }

    /**
     * Binds the shared skincareStatusCacheHelper with no behaviour beyond CachedHandlerBase.
     */
    static class SkincareStatusHandler extends
            CachedHandlerBase<SkincareListResponse, SkincareListResponse> {
        SkincareStatusHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareStatusCacheHelper);
        }
    }

    /**
     * Brands stored one Gson JSON string per brand id. A cached list is only valid when every
     * requested brand is present with the same lastModified as the catalog's reference.
     */
    static final class SkincareBrandCacheStrategy
            extends AbstractCacheSource<BrandListResponse, BrandListResponse> {

        private final CacheProviders2.StringCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareBrandCache;
        private final Collection<BrandCatalogResponse.BrandItem> brandItems;

        SkincareBrandCacheStrategy(final Collection<BrandCatalogResponse.BrandItem> brandItems) {
            // The collection is not null-checked; a null reaches loadCached's loop.
            this.brandItems = brandItems;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return cache.getConfig();
        }

        @Override
        public ListenableFuture<BrandListResponse> loadCached() {
            List<BrandListResponse.BrandEntry> brandList = new ArrayList<>();
            for (BrandCatalogResponse.BrandItem item : brandItems) {
                // Gson returns null for a null JSON string, so a brand missing from the cache
                // shows up as a null entry here.
                BrandListResponse.BrandEntry brand = GsonBaseResponse.GSON.fromJson(cache.get(item.getBrandId()), BrandListResponse.BrandEntry.class);
                if (brand == null || brand.getLastModified() != item.getLastModified()) {
                    // Stops at the first missing or outdated brand. With three items and a stale
                    // second one, the list holds 1 entry, the size check fails, and the whole load
                    // is a miss.
                    break;
                }
                brandList.add(brand);
            }
            // An empty brandItems collection gives 0 == 0, which is a hit with an empty
            // BrandListResponse.
            if (brandList.size() != brandItems.size()) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            } else {
                return Futures.immediateFuture(new BrandListResponse(brandList));
            }
        }

        @Override
        public BrandListResponse convert(final BrandListResponse brands) {
            // Brands are saved one by one, so a failure on one does not stop the rest; the
            // response is returned as received.
            for (BrandListResponse.BrandEntry entry : brands.getBrands()) {
                saveBrand(entry);
            }
            return brands;
        }

        private void saveBrand(final BrandListResponse.BrandEntry brand) {
            // Serialisation or write errors are swallowed; that brand simply misses on the next
            // load.
            try {
                cache.put(brand.getBrandId(), GsonBaseResponse.GSON.toJson(brand, BrandListResponse.BrandEntry.class));
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    /**
     * Products stored one Gson JSON string per product id and validated against the catalog's
     * ProductRef timestamps, following the same pattern as SkincareBrandCacheStrategy.
     */
    static final class SkincareProductCacheStrategy
            extends AbstractCacheSource<rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse, rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse> {

        private final CacheProviders2.StringCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareProductCache;
        private final Collection<BrandCatalogResponse.ProductRef> productRefs;

        SkincareProductCacheStrategy(final Collection<BrandCatalogResponse.ProductRef> productIds) {
            this.productRefs = productIds;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return cache.getConfig();
        }

        @Override
        public ListenableFuture<rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse> loadCached() {
            List<rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse.ProductEntry> productList = new ArrayList<>();
            for (BrandCatalogResponse.ProductRef productRef : productRefs) {
                rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse.ProductEntry product =
                        GsonBaseResponse.GSON.fromJson(cache.get(productRef.getProductId()), rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse.ProductEntry.class);
                // A missing entry (null from Gson) or a lastModified that differs from the
                // reference ends the loop early.
                if (product == null || product.getLastModified() != productRef.getLastModified()) {
                    break;
                }
                productList.add(product);
            }
            // All-or-nothing: any early exit leaves the list shorter than productRefs and reports
            // a miss; empty refs give a hit with no products.
            if (productList.size() != productRefs.size()) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            } else {
                return Futures.immediateFuture(new rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse(productList));
            }
        }

        @Override
        public rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse convert(final rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse products) {
            // Each entry from getProductIds is saved separately, and save failures are swallowed
            // in saveItem.
            for (rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse.ProductEntry product : products.getProductIds()) {
                saveItem(product);
            }
            return products;
        }

        private void saveItem(final rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse.ProductEntry product) {
            try {
                cache.put(product.getProductId(), GsonBaseResponse.GSON.toJson(product, rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse.ProductEntry.class));
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    /**
     * The provider comes from BrandStoreSettingProvider.create for the brand and store pair, so
     * each pair gets its own cached store settings.
     */
    static final class SkuDataHandler extends CachedHandlerBase<StoreSettingResponse, StoreSettingResponse> {
        SkuDataHandler(String brandId, String storeId) {
            super(BrandStoreSettingProvider.create(brandId, storeId));
        }
    }

    /**
     * Customer list cached in the CUSTOMER_STATUS slot; the converter round-trips the response
     * through its JSON string.
     */
    static final class CustomerStatusHandler extends ModifiedDateCacheHandler<CustomerListResponse> {
        CustomerStatusHandler(final long lastModified) {
            super(lastModified, ModifiedDateCacheUtils.CUSTOMER_STATUS, new JsonConverter<CustomerListResponse>() {
                @Override
                public CustomerListResponse fromJson(final JSONObject json) {
                    try {
                        // Parse failures are rethrown through Exceptions.propagate, which
                        // ModifiedDateCacheHandler.loadCached turns into a failed future.
                        return new CustomerListResponse(json.toString());
                    } catch (Throwable t) {
                        throw Exceptions.propagate(t);
                    }
                }

                @Override
                public JSONObject toJson(final CustomerListResponse resp) {
                    // An empty customer list is refused. The base convert swallows the exception,
                    // so neither the slot nor its date changes, and the handler keeps reporting
                    // enabled for this timestamp.
                    if (CollectionUtils.isEmpty(resp.getCustomers())) {
                        throw new IllegalArgumentException("No customer");
                    }
                    return checkNotNull(resp.getJson());
                }
            });
        }
    }

    /**
     * Same pattern as CustomerStatusHandler but on the LUXURY_STATUS slot, refusing responses with
     * no customer ids.
     */
    static final class LuxuryStatusHandler extends ModifiedDateCacheHandler<SystemNoticeResponse> {
        LuxuryStatusHandler(final long lastModified) {
            super(lastModified, ModifiedDateCacheUtils.LUXURY_STATUS, new JsonConverter<SystemNoticeResponse>() {
                @Override
                public SystemNoticeResponse fromJson(final JSONObject json) {
                    try {
                        return new SystemNoticeResponse(json.toString());
                    } catch (Throwable t) {
                        throw Exceptions.propagate(t);
                    }
                }

                @Override
                public JSONObject toJson(final SystemNoticeResponse resp) {
                    // The raw Collection cast is only for the emptiness test; an empty or null id
                    // list stops the save.
                    if (CollectionUtils.isEmpty((Collection) resp.getCustomerIds())) {
                        throw new IllegalArgumentException("No customer id");
                    }
                    return checkNotNull(resp.getJson());
                }
            });
        }
    }

    /**
     * Contract for ModifiedDateCacheHandler: toJson may throw to refuse storing a response, and
     * fromJson rebuilds the response from stored JSON.
     */
    private interface JsonConverter<Response> {
        JSONObject toJson(Response response);

        Response fromJson(JSONObject json);
    }

    /**
     * Makeup item metadata for a set of ids, read from MakeupItemDao. The table is keyed against a
     * marker stored under "MAKEUP_TEMPLATE_LANGUAGE" and compared with Value.getDeviceId().
     */
    public static class MakeupItemMetadataStrategy extends AbstractCacheSource<List<MakeupItemMetadata>, MakeupItemListResponse> {

        private final Collection<String> ids;

        public MakeupItemMetadataStrategy(Collection<String> ids) {
            this.ids = Preconditions2.checkNotNull(ids);
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // Reports a disabled flag regardless of cache contents.
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(false).build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> loadCached() {

            final String savedLanguage = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            final String currentLanguage = Value.getDeviceId();

            // On a marker mismatch the whole makeup item table is cleared and the lookups still
            // run; for a non-empty id set they then find nothing, so the result is a miss.
            if (!savedLanguage.equals(currentLanguage)) {
                MakeupItemDao.deleteAll(YmkDatabase.getWritableDb());
            }

            List<MakeupItemMetadata> list = new ArrayList<>();
            for (String id : ids) {
                MakeupItemMetadata metadata = MakeupItemDao.get(YmkDatabase.getReadableDb(), id);
                if (metadata != null) {
                    list.add(metadata);
                }
            }
            // All-or-nothing: every id needs a row. An empty id collection is a hit with an empty
            // list.
            if (list.size() != ids.size()) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            } else {
                return Futures.immediateFuture(list);
            }
        }

        @Override
        public List<MakeupItemMetadata> convert(MakeupItemListResponse response) {
            // A null or empty response throws out of convert instead of returning an empty result.
            if (response == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }
            final List<MakeupItemMetadata> series = response.getItems();
            if (CollectionUtils.isEmpty((Collection) series)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }
            for (MakeupItemMetadata item : series) {
                if (item == null) {
                    continue;
                }

                // Only items with state 0 are stored, yet the returned list is the full series,
                // including null and non-zero-state entries.
                if (item.getState() == 0) {
                    MakeupItemDao.insert(YmkDatabase.getWritableDb(), item.getId(), item);
                }
            }

            // The marker is written after the inserts, so the next loadCached with the same device
            // id value keeps the table.
            final String currentLanguage = Value.getDeviceId();
            PreferenceHelper.setString("MAKEUP_TEMPLATE_LANGUAGE", currentLanguage);

            return series;
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + ids + "]";
        }
    }

    static final class MakeupMetadataHandler extends ProviderResponseHandler<ColorCodeResponse, ColorCodeResponse> {
        MakeupMetadataHandler() {
            super(new CacheProviders.BuiltInColorCacheHelper());
        }
    }

    /**
     * Tree-driven variant of the makeup item cache. Lookups run by numeric child id inside a
     * database transaction, and results collect in metadataById.
     */
    public static class MakeupItemTreeCacheStrategy extends AbstractCacheSource<List<MakeupItemMetadata>, MakeupItemListResponse> {

        private final List<MakeupItemTreeManager.ChildItem> items;
        private final List<Long> ids;
        /**
         * Filled by loadItemsIntoCache and never cleared in this class, so hits from an earlier
         * loadCached on the same instance still count toward the size check.
         */
        private final Map<Long, MakeupItemMetadata> metadataById;

        private static Long idOf(final MakeupItemTreeManager.ChildItem item) {
            return checkNotNull(item).id;
        }

        MakeupItemTreeCacheStrategy(final List<MakeupItemTreeManager.ChildItem> items) {
            this.items = items;
            // Ids are precomputed for toString; a null child item throws here through idOf's
            // checkNotNull.
            this.ids = new ArrayList<>(Collections2.transform(items, MakeupItemTreeCacheStrategy::idOf));
            this.metadataById = new HashMap<>();
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(false).build();
        }


        @Override
        public ListenableFuture<List<MakeupItemMetadata>> loadCached() {
            final String savedLanguage = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            final String currentLanguage = Value.getDeviceId();

            // Unlike MakeupItemMetadataStrategy, a marker mismatch wipes the table and fails at
            // once without attempting lookups.
            if (!savedLanguage.equals(currentLanguage)) {
                MakeupItemDao.deleteAll(YmkDatabase.getWritableDb());
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }

            // All reads run in one transaction on the readable database, tagged with the
            // GET_MAKEUP_ITEM source.
            TransactionHelper.runInTransaction(YmkDatabase.getReadableDb()
                    , this::loadItemsIntoCache
                    , YMKDbTransaction.Source.GET_MAKEUP_ITEM);

            // Every child must be in the map; with three items and two rows found, the sizes
            // differ and the load is a miss.
            if (metadataById.size() == items.size()) {
                List<MakeupItemMetadata> fromCache = getCachedItems();
                Log.d(getClass().getName(), " getFromCache:" + fromCache);
                return Futures.immediateFuture(fromCache);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        private void loadItemsIntoCache() {
            for (int i = 0; i< items.size(); i++) {
                final MakeupItemTreeManager.ChildItem item = items.get(i);
                final MakeupItemMetadata metadata = MakeupItemDao.getById(YmkDatabase.getReadableDb(), item.id);
                if (metadata != null) {
                    metadataById.put(item.id, metadata);
                }
            }
        }

        @Override
        public List<MakeupItemMetadata> convert(final MakeupItemListResponse response) {
            if (response == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }
            final List<MakeupItemMetadata> series = response.getItems();
            if (CollectionUtils.isEmpty((Collection) series)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }

            // Writes run in one transaction tagged UPDATE_MAKEUP_ITEM; unlike
            // MakeupItemMetadataStrategy, every non-null item is stored regardless of state.
            TransactionHelper.runInTransaction(YmkDatabase.getWritableDb(),
                    () -> saveItems(series),
                    YMKDbTransaction.Source.UPDATE_MAKEUP_ITEM);

            // The marker is set only after the transaction call returns.
            PreferenceHelper.setString("MAKEUP_TEMPLATE_LANGUAGE", Value.getDeviceId());
            return series;
        }

        private static void saveItems(final List<MakeupItemMetadata> series) {
            for (MakeupItemMetadata item : series) {
                if (item == null) {
                    continue;
                }
                MakeupItemDao.insert(YmkDatabase.getWritableDb(), item.getId(), item);
            }
        }

        /**
         * Rebuilds the result in the original items order, since the HashMap's own order is
         * unrelated.
         */
        private List<MakeupItemMetadata> getCachedItems() {
            final List<MakeupItemMetadata> result = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                final long id = items.get(i).id;
                if (metadataById.containsKey(id)) {
                    result.add(metadataById.get(id));
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * Makeup item list keyed by guid through its own MakeupItemListCacheHelper; getMetadata
     * carries over only the provider's enabled flag.
     */
    static class MakeupItemListHandler extends CacheProviderBaseHandler<MakeupItemListResponse, MakeupItemListResponse> {
        MakeupItemListHandler(String guid) {
            super(new CacheProviders.MakeupItemListCacheHelper(guid));
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // Only the enabled flag is copied; any other settings on the provider's config are
            // replaced by builder defaults.
            boolean validLang = provider.getCache().getConfig().enabled;
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(validLang).build();
        }

        @Override
        public String toString() {
            return "[GetMakeupItemListDataHandler, key:" + provider.key + "]";
        }
    }

    /**
     * Makeup categories for the given tree items, stored in MakeupCategoryDao and checked against
     * the versions the tree carries. The marker for this table lives under
     * "MAKEUP_CATEGORY_LANGUAGE".
     */
    public static class CategoryTreeCacheStrategy extends AbstractCacheSource<List<MakeupCategory>, CategoryResponse> {
        /**
         * Filled by loadCached and read by convert (update or insert) and by getMetadata's stale
         * check. Before any loadCached it is empty, so any non-empty item list counts as stale.
         */
        private final Map<Long, MakeupCategory> categoriesById = new HashMap<>();
        private final List<MakeupItemTreeManager.CategoryItem> items;
        private final List<Long> ids;

        CategoryTreeCacheStrategy(final List<MakeupItemTreeManager.CategoryItem> items) {
            this.items = items;
            this.ids = new ArrayList<>(Collections2.transform(items, CategoryTreeCacheStrategy::idOf));
        }

        private static Long idOf(final MakeupItemTreeManager.CategoryItem item) {
            return checkNotNull(item).id;
        }

        @Override
        public ListenableFuture<List<MakeupCategory>> loadCached() {
            final String savedLang = PreferenceHelper.getString("MAKEUP_CATEGORY_LANGUAGE", "");
            final String currentLang = Value.getDeviceId();

            if (!savedLang.equals(currentLang)) {
                // On a mismatch both the table and the in-memory map are cleared, so convert then
                // inserts every category as new.
                MakeupCategoryDao.deleteAll(YmkDatabase.getWritableDb());
                categoriesById.clear();
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }

            for (int i = 0, n = items.size(); i < n; i++) {
                final MakeupItemTreeManager.CategoryItem item = items.get(i);
                final MakeupCategory category = MakeupCategoryDao.get(YmkDatabase.getReadableDb(), item.id);
                if (category != null) {
                    categoriesById.put(item.id, category);
                }
            }

            // A hit needs every item found; the list is returned in ids order.
            if (categoriesById.size() == items.size()) {
                List<MakeupCategory> fromCache = getCachedCategories();
                Log.d(getClass().getName(), " getFromCache:" + fromCache);
                return Futures.immediateFuture(fromCache);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        private List<MakeupCategory> getCachedCategories() {
            final List<MakeupCategory> result = new ArrayList<>();
            for (long id : ids) {
                if (categoriesById.containsKey(id)) {
                    result.add(categoriesById.get(id));
                }
            }
            return result;
        }

        @Override
        public List<MakeupCategory> convert(final CategoryResponse response) {
            // A null or empty response throws before anything is written.
            if (response == null || CollectionUtils.isEmpty((Collection) response.getCategories())) {
                throw new NullPointerException("getCategoryResponse is null");
            }
            final List<MakeupCategory> series = response.getCategories();
            if (CollectionUtils.isEmpty((Collection) series)) {
                throw new RuntimeException("category metadata response is empty");
            }

            for (int i = 0; i < series.size(); i++) {
                final MakeupCategory category = series.get(i);
                if (category == null) {
                    continue;
                }

                // Categories seen by an earlier loadCached are updated in place, with their
                // updated flag set when the version changed; unseen ones are inserted.
                final MakeupCategory current = categoriesById.get(category.getId());
                if (current != null) {
                    // A cached version 3 against an incoming version 4 sets updated to true; equal
                    // versions set it to false.
                    category.setUpdated(current.getVersion() != category.getVersion());
                    MakeupCategoryDao.update(YmkDatabase.getWritableDb(), category);
                } else {
                    MakeupCategoryDao.insert(YmkDatabase.getWritableDb(), category.getId(), category);
                }

            }

            final String currentLang = Value.getDeviceId();
            PreferenceHelper.setString("MAKEUP_CATEGORY_LANGUAGE", currentLang);
            return series;
        }

        /**
         * A tree item's value is treated as the expected category version; a missing category
         * never matches.
         */
        private static boolean isSameVersion(final MakeupCategory category, final MakeupItemTreeManager.CategoryItem item) {
            return category != null && category.getVersion() == item.value;
        }

        private boolean hasStaleCategories() {
            for (final MakeupItemTreeManager.CategoryItem item : items) {
                // Stale as soon as one item is missing from the map or has a different version; an
                // empty item list is never stale.
                if (! categoriesById.containsKey(item.id) || ! isSameVersion(categoriesById.get(item.id), item)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // The enabled flag is recomputed from the map on each call, so the result depends on
            // whether loadCached ran before.
            return new CacheProviders2.CacheConfig.CacheConfigBuilder()
                    .setEnabled(hasStaleCategories())
                    .build();
        }

        @Override
        public String toString() {
            return "[GetMKCategoryMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * Makeup tree per display type, cached through a MakeupTreeCacheHelper. Staleness combines the
     * cached status timestamps, MakeupItemTreeManager's view of its tree and a stored tree
     * version.
     */
    public static class TreeDataHandler extends ProviderResponseHandler<GetTreeResponse, GetTreeResponse> {

        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        TreeDataHandler(final MakeupItemTreeManager.DisplayMakeupType type) {
            super(new CacheProviders.MakeupTreeCacheHelper(type));
            displayType = type;
        }

        private boolean isTreeStale() {
            // Reads the status that StatusDataHandler saved; a missing status makes both
            // timestamps below Long.MAX_VALUE.
            final ApiResponse status = (ApiResponse) CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.loadResult();

            final MKCategoryV2Status categoryStatus = status != null ? status.getMKCategoryV2Status() : null;
            final ApiResponse.MkStatus mkStatus = status != null ? status.getMkStatus() : null;

            final MakeupItemTreeManager treeManager = MakeupItemTreeManager.INSTANCE;
            final float localTreeVersion = PreferenceHelper.getFloat("MAKEUP_TREE_VERSION", 0.0F);

            // Long.MAX_VALUE stands in for an unknown modification time when the matching status
            // object is absent.
            long modifiedTimeStylist = mkStatus != null ? mkStatus.getLastModified() : (Long.MAX_VALUE);
            long modifiedTimeDesign = categoryStatus != null ? categoryStatus.getLastModified() : (Long.MAX_VALUE);

            final boolean primaryTreeUpToDate = treeManager.isUpToDate(displayType, modifiedTimeDesign, modifiedTimeStylist);

            // Compares the built-in TemplateUtils.TREE_VERSION with the stored float, which
            // defaults to 0. A stored 2.0 against 2.0 counts as current; a stored 1.5 against 2.0
            // does not.
            final boolean isTreeVersionCurrent = TemplateUtils.TREE_VERSION <= localTreeVersion;
            // Stale unless the tree manager reports up to date and the stored version is current.
            return !(primaryTreeUpToDate && isTreeVersionCurrent);
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // Enabled when the tree is stale or the provider's own config is enabled.
            return new CacheProviders2.CacheConfig.CacheConfigBuilder()
                    .setEnabled(isTreeStale() || provider.getCache().getConfig().enabled)
                    .build();
        }

        @Override
        public String toString() {
            return "[GetTreeDataHandler, key:" + displayType.name() + "]";
        }
    }

    /**
     * Adapts ItemListResponse to JsonModelHandlerBase; the stored form is the response's own JSON,
     * and parsing goes through its string constructor.
     */
    static final class QuaternaryModelJsonHandler extends JsonModelHandlerBase<ItemListResponse, ItemListResponse> {
        QuaternaryModelJsonHandler(final PeriodicCache cache) {
            super(cache);
        }

        @Override
        protected ItemListResponse fromString(final String json) {
            try {
                // Construction errors are rethrown through Exceptions.propagate; the base
                // loadCached catches them as a failed future.
                return new ItemListResponse(json);
            } catch (Throwable t) {
                throw Exceptions.propagate(t);
            }
        }

        @Override
        protected JSONObject toJson(final ItemListResponse response) {
            return response.getJson();
        }

        @Override
        protected ItemListResponse toResult(final ItemListResponse response) {
            return response;
        }
    }

    /**
     * Same adapter pattern for ShoppingLinkResponse on its PeriodicCache.
     */
    static final class TertiaryModelJsonHandler extends JsonModelHandlerBase<ShoppingLinkResponse, ShoppingLinkResponse> {
        TertiaryModelJsonHandler(final PeriodicCache cache) {
            super(cache);
        }

        @Override
        protected ShoppingLinkResponse fromString(final String json) {
            try {
                return new ShoppingLinkResponse(json);
            } catch (Throwable t) {
                throw Exceptions.propagate(t);
            }
        }

        @Override
        protected JSONObject toJson(final ShoppingLinkResponse response) {
            return response.getJson();
        }

        @Override
        protected ShoppingLinkResponse toResult(final ShoppingLinkResponse response) {
            return response;
        }
    }

    /**
     * Same adapter pattern for ButtonPostResponse.
     */
    static final class SecondaryModelJsonHandler extends JsonModelHandlerBase<ButtonPostResponse, ButtonPostResponse> {
        SecondaryModelJsonHandler(final PeriodicCache cache) {
            super(cache);
        }

        @Override
        protected ButtonPostResponse fromString(final String json) {
            try {
                return new ButtonPostResponse(json);
            } catch (Throwable t) {
                throw Exceptions.propagate(t);
            }
        }

        @Override
        protected JSONObject toJson(final ButtonPostResponse response) {
            return response.getJson();
        }

        @Override
        protected ButtonPostResponse toResult(final ButtonPostResponse response) {
            return response;

        }
    }

    /**
     * Same adapter pattern for ShopTheLookResponse.
     */
    static final class PrimaryModelJsonHandler extends JsonModelHandlerBase<ShopTheLookResponse, ShopTheLookResponse> {
        PrimaryModelJsonHandler(final PeriodicCache cache) {
            super(cache);
        }

        @Override
        protected ShopTheLookResponse fromString(final String json) {
            try {
                return new ShopTheLookResponse(json);
            } catch (Throwable t) {
                throw Exceptions.propagate(t);
            }
        }

        @Override
        protected JSONObject toJson(final ShopTheLookResponse response) {
            return response.getJson();
        }

        @Override
        protected ShopTheLookResponse toResult(final ShopTheLookResponse response) {
            return response;
        }
    }

    /**
     * Common base that turns a CacheLoader2 helper into a cache source. Subclasses only pick the
     * helper type and the metadata.
     */
    public static abstract class BaseCacheStrategy<Result, NetworkResponse, HELPER extends CacheProviders.CacheLoader2<Result, NetworkResponse>>
            extends AbstractCacheSource<Result, NetworkResponse> {

        private final HELPER helper;

        BaseCacheStrategy(final HELPER helper) {
            this.helper = helper;
        }

        @Override
        final public ListenableFuture<Result> loadCached() {
            try {
                // An exception from the helper becomes a failed future with that error; a null
                // result becomes CacheMissingException.
                final Result cache = helper.loadResult();
                if (cache != null) {
                    Log.d("DataHandlers", "[" + getClass().getName() + "]getFromCache:" + cache);
                    return Futures.immediateFuture(cache);
                }
            } catch (Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public Result convert(final NetworkResponse response) {
            Log.d("DataHandlers", "[" + getClass().getName() + "]updateCache:" + response);
            // The helper's saveResponse both stores the response and produces the returned result.
            return helper.saveResponse(response);
        }
    }

    /**
     * Helper-typed base for JsonKeyedCacheHelper with BaseResponse types; metadata is the helper
     * cache's config.
     */
    public static abstract class CacheProviderBaseHandler<Result extends BaseResponse, NetworkResponse extends BaseResponse>
            extends BaseCacheStrategy<Result, NetworkResponse, CacheProviders.JsonKeyedCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.JsonKeyedCacheHelper<Result, NetworkResponse> provider;

        CacheProviderBaseHandler(final CacheProviders.JsonKeyedCacheHelper<Result, NetworkResponse> provider) {
            super(provider);
            this.provider = provider;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return this.provider.getCache().getConfig();
        }
    }

    /**
     * Same as CacheProviderBaseHandler but for the unkeyed JsonCacheHelper.
     */
    public static abstract class ProviderResponseHandler<Result extends BaseResponse, NetworkResponse extends BaseResponse>
            extends BaseCacheStrategy<Result, NetworkResponse, CacheProviders.JsonCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.JsonCacheHelper<Result, NetworkResponse> provider;

        ProviderResponseHandler(final CacheProviders.JsonCacheHelper<Result, NetworkResponse> provider) {
            super(provider);
            this.provider = provider;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return this.provider.getCache().getConfig();
        }
    }

    /**
     * Same shape for StringKeyedCacheHelper, without the BaseResponse bound on the type
     * parameters.
     */
    public static abstract class ProviderBackedHandler<Result, NetworkResponse>
            extends BaseCacheStrategy<Result, NetworkResponse, CacheProviders.StringKeyedCacheHelper<Result, NetworkResponse>> {

        protected final CacheProviders.StringKeyedCacheHelper<Result, NetworkResponse> provider;

        ProviderBackedHandler(final CacheProviders.StringKeyedCacheHelper<Result, NetworkResponse> provider) {
            super(provider);
            this.provider = provider;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return this.provider.getCache().getConfig();
        }
    }

    /**
     * Base for the four JSON model handlers: a PeriodicCache holds one JSON object, and its expiry
     * drives the enabled flag.
     */
    abstract static class JsonModelHandlerBase<Result, NetworkResponse> extends AbstractCacheSource<Result, NetworkResponse> {
        private final PeriodicCache cache;

        JsonModelHandlerBase(final PeriodicCache cache) {
            this.cache = checkNotNull(cache);
        }

        @Override
        public final CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(cache.isExpired()).build();
        }

        @Override
        public final ListenableFuture<Result> loadCached() {
            try {
                // A missing object fails with NullPointerException rather than
                // CacheMissingException; parse errors from fromString also become failed futures.
                if (cache.getJsonObject() != null) {
                    return Futures.immediateFuture(fromString(cache.getJsonObject().toString()));
                }
                return Futures.immediateFailedFuture(new NullPointerException());
            } catch (Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
        }

        @Override
        public final Result convert(final NetworkResponse response) {
            final JSONObject json = toJson(response);
            // put then invalidate, in this order, on every convert.
            cache.put(json);
            cache.invalidate();
            // If toJson throws, the exception leaves convert and nothing is stored.
            return toResult(response);
        }

        protected abstract Result fromString(final String json);

        protected abstract JSONObject toJson(final NetworkResponse response);

        protected abstract Result toResult(final NetworkResponse response);
    }

    /**
     * Identity strategy that is always enabled; its loadCached returns null instead of a future,
     * so callers of it must cope with a null.
     */
    static class NullMissPassthroughStrategy<T> extends AbstractCacheSource<T, T> {
        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public T convert(T o) {
            return o;
        }

        @Override
        public ListenableFuture<T> loadCached() {
            return null;
        }
    }

    /**
     * Identity strategy for plain strings; nothing is cached and every load is a miss.
     */
    static final class StringCacheStrategy extends AbstractCacheSource<String, String> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public ListenableFuture<String> loadCached() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public String convert(final String url) {
            return url;
        }
    }

    /**
     * Result pages stored in DatabaseManager's second DAO under a key built from the given keys,
     * and refreshed once per calendar day.
     */
    public static final class ResultPagesCacheStrategy extends AbstractCacheSource<GetResultPagesResponse, GetResultPagesResponse> {

        private final Collection<String> keys;

        ResultPagesCacheStrategy(final Collection<String> keys) {
            this.keys = keys;
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(isStale()).build();
        }

        @Override
        public ListenableFuture<GetResultPagesResponse> loadCached() {
            // Any failure, including a missing row (cache is null when .data is read), is reported
            // as CacheMissingException.
            Cache cache = DatabaseManager.getSecondDao().getCache(GetResultPagesResponse.buildCacheKey(keys));
            try {
                return Futures.immediateFuture(new GetResultPagesResponse(cache.data));
            } catch (Throwable t) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public GetResultPagesResponse convert(final GetResultPagesResponse response) {
            // A null response is returned as is without touching the database.
            if (response != null) {
                // Keys are attached before toCache so the stored entry is built with this
                // request's keys.
                response.setKeys(keys);
                final Cache cache = response.toCache();
                DatabaseManager.getSecondDao().insertCache(cache);
            }
            return response;
        }

        private boolean isStale() {
            final Cache cache = DatabaseManager.getSecondDao().getCache(GetResultPagesResponse.buildCacheKey(keys));
            // No stored entry means stale.
            if (cache == null) {
                return true;
            }
            final Calendar nowCal = Calendar.getInstance();
            final Calendar cacheCal = Calendar.getInstance();
            cacheCal.setTimeInMillis(cache.lastModified.getTime());
            // Stale unless the entry's date is today in the default time zone. An entry saved at
            // 23:50 is stale at 00:10 the next day, though only 20 minutes old.
            return (!(cacheCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) && cacheCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)));
        }
    }

    /**
     * Identity strategy that is always enabled and always misses, but with a plain
     * RuntimeException instead of CacheMissingException.
     */
    public static final class PassthroughCacheStrategy<T> extends AbstractCacheSource<T, T> {

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(true).build();
        }

        @Override
        public ListenableFuture<T> loadCached() {
            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }

        @Override
        public T convert(final T response) {
            return response;
        }
    }

    /**
     * Contests for a list of ids, cached in ContestCacheDAO and tied to the signed-in user id
     * saved in preferences.
     */
    static final class AccountProductCacheStrategy extends AbstractCacheSource<ContestListResponse, ContestListResponse> {

        private final List<String> ids;

        AccountProductCacheStrategy(final List<String> ids) {
            this.ids = checkNotNull(ids);
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // isAccountChanged has a side effect: after a user switch, this call clears the
            // contest table before reporting enabled.
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(isAccountChanged()).build();
        }

        @Override
        public ListenableFuture<ContestListResponse> loadCached() {
            final List<ContestListResponse.Contest2> contests = ContestCacheDAO.loadContests(YmkDatabase.getReadableDb(), ids);
            // Every requested id must come back; fewer contests than ids is a miss.
            if (contests.size() == ids.size()) {
                return Futures.immediateFuture(new ContestListResponse(contests));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ContestListResponse convert(final ContestListResponse products) {
            // The account id is read before saving and stored afterwards, so a following
            // isAccountChanged for the same user returns false.
            final String accountId = String.valueOf(AccountManager.getUserId());
            for (final ContestListResponse.Contest2 contest : products.getContests()) {
                ContestCacheDAO.save(YmkDatabase.getWritableDb(), contest);
            }
            PreferenceHelper.setContestAccountId(accountId);
            return products;
        }

        private static boolean isAccountChanged() {
            // Compares the user id as a string; a stored value that differs, or none at all,
            // counts as a change.
            if (! String.valueOf(AccountManager.getUserId()).equals(PreferenceHelper.getContestAccountId())) {
                ContestCacheDAO.clearAll(YmkDatabase.getWritableDb());
                return true;
            }
            return false;
        }
    }

    /**
     * Beauty category list in CategoryMetadataDao, kept in step with the status response's
     * category lastModified and refreshed at least daily.
     */
    static final class CategoryListCacheStrategy extends AbstractCacheSource<CategoryListResponse, CategoryListResponse> {
        /**
         * Holds the status's category timestamp as a string, with a one-day maximum age.
         */
        private static final PreferenceCacheStore LAST_MODIFIED_STORE = new PreferenceCacheStore.PreferenceCacheStoreBuilder(
                new PreferencesWrapper("ListBeautyCategory"), "LAST_MODIFIED").addMaxAge(1, TimeUnit.DAYS).build();
        private final ApiResponse status;

        CategoryListCacheStrategy(final ApiResponse status) {
            this.status = Preconditions2.checkNotNull(status);
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(isDirty(status)).build();
        }

        @Override
        public ListenableFuture<CategoryListResponse> loadCached() {
            // An empty table is a miss; otherwise the total count is the number of stored rows.
            final Collection<CategoryItem> series = CategoryMetadataDao.getAll(YmkDatabase.getReadableDb());
            if (CollectionUtils.isEmpty(series)) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            } else {
                final CategoryListResponse response = new CategoryListResponse();
                response.setCategories(series);
                response.setTotalCount(series.size());
                return Futures.immediateFuture(response);
            }
        }

        @Override
        public CategoryListResponse convert(final CategoryListResponse response) {
            final Collection<CategoryItem> series = response.getCategories();
            // Old rows are cleared only when the new list is non-empty; an empty list leaves them,
            // and the timestamp below is still recorded.
            if (!series.isEmpty()) {
                CategoryMetadataDao.deleteAll(YmkDatabase.getWritableDb());
            }
            // positions are stored starting from 1
            int index = 1;
            for (final CategoryItem item : series) {
                CategoryMetadataDao.insert(YmkDatabase.getWritableDb(), index, item);
                index++;
            }
            // Stores the timestamp from the status this instance was built with, not a value from
            // the response.
            LAST_MODIFIED_STORE.put(String.valueOf(status.getCategoryLastModified()));
            return response;
        }

        private static boolean isDirty(final ApiResponse status) {
            // Dirty when the stored entry is over a day old or its timestamp is below the
            // status's: stored 500 against status 600 is dirty.
            return LAST_MODIFIED_STORE.isExpired()
                    || Parsers.parseLong(LAST_MODIFIED_STORE.get()) < status.getCategoryLastModified();
        }

    }

    /**
     * Download item map keyed by url through a DownloadItemCacheHelper, with the base's load, save
     * and metadata.
     */
    public static class DownloadItemDataHandler
            extends CacheProviderBaseHandler<ItemMapResponse, ItemMapResponse> {
        DownloadItemDataHandler(String url) {
            super(new CacheProviders.DownloadItemCacheHelper(url));
        }

        @Override
        public String toString() {
            return "[GetDownloadItemDataHandler, key:" + provider.key + "]";
        }
    }

    /**
     * Notice list keyed through a NoticeCacheHelper; announcement timestamps from the cached
     * status decide when the stored notices are thrown away.
     */
    public static class NoticeDataHandler extends CacheProviderBaseHandler<NoticeListResponse, NoticeListResponse> {

        NoticeDataHandler(final String key) {
            super(new CacheProviders.NoticeCacheHelper(key));
        }

        @Override
        public CacheProviders2.CacheConfig getMetadata() {
            // isStale is evaluated first and has side effects, so it runs even when the provider's
            // config alone would enable the flag.
            return new CacheProviders2.CacheConfig.CacheConfigBuilder().setEnabled(
                    isStale() || provider.getCache().getConfig().enabled
            ).build();
        }

        /**
         * Compares the status's announcement time with the one last recorded. When it is newer,
         * the time is recorded and true is returned, so a second call with the same status returns
         * false.
         */
        private boolean isStale() {
            final long currentModifiedTime = getAnnouncementTimestampFromServer();
            final long previousModifiedTime = PreferenceHelper.getNoticeLastModified(0L);

            if (previousModifiedTime < currentModifiedTime) {
                // The first recorded time (stored 0) does not clear the cache. Stored 0 and server
                // 100 keeps the cache and saves 100; a later server 150 clears it and saves 150.
                if (previousModifiedTime != 0) {
                    provider.getCache().clear();
                }
                PreferenceHelper.setNoticeLastModified(currentModifiedTime);
                return true;
            }

            return false;
        }

        @Override
        public NoticeListResponse convert(final NoticeListResponse noticeListResponse) {
            // Called for its side effects, so outdated notices are cleared before the new response
            // is saved rather than after.
            isStale();
            NoticeListResponse response = super.convert(noticeListResponse);
            // The newest time is taken from the saved result returned by the helper.
            PreferenceHelper.setNoticeNewestTime(response.getNewestTime());
            return response;
        }

        private long getAnnouncementTimestampFromServer() {
            final ApiResponse statusData = (ApiResponse) CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.loadResult();

            final ApiResponse.Timestamp announcementTimestamp = statusData == null ? null : statusData.getAnnouncementStatus();

            // No status or no announcement gives 0, which is never greater than the stored time,
            // so isStale then reports false.
            return (announcementTimestamp == null) ? 0 : announcementTimestamp.getLastModified();
        }

        @Override
        public String toString() {
            return "[GetNoticeDataHandler, key:" + provider.key + "]";
        }

    }

    /**
     * Signals that no usable cached value exists; unchecked, so it travels inside failed futures
     * without declarations.
     */
    public static final class CacheMissingException extends RuntimeException {}

}
