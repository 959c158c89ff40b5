/*
 * Defines named string caches that are kept in preferences. Each cache can tell when its content
 * has gone stale because of age, a new app language or a new country. Each constant builds a
 * PreferenceCacheStore in its own preference file, "PERIODIC_CACHE_" plus its key, and registers
 * validator factories in order: language always first, then country where it is added, then a
 * timestamp. As the factories create validators, they keep the instances, so the cache can later
 * ask whether just the language or the country has changed. PeriodicCacheCleaner and the OLD_KEY
 * flag deal separately with keys from an older preference layout.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import com.google.common.collect.ImmutableList;
import com.pf.common.cache.PreferenceCacheStore;
import com.pf.common.cache.PreferenceCacheStore.CacheValidator;
import com.pf.common.cache.PreferenceCacheStore.PreferenceCacheStoreBuilder;
import com.pf.common.cache.PreferenceCacheStore.ValidatorFactory;
import com.pf.common.utility.LocaleNames;
import com.pf.common.utility.PreferencesWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class PeriodicCache {

    public static final PeriodicCache LAUNCHER_BANNER = createBuilder("PF_YMK_LAUNCHER_BANNER").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache LAUNCHER_BANNER_NEXT = createBuilder("YMK_LAUNCHER_BANNER_NEXT").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache CONSULTATION_BANNER = createBuilder("PF_YMK_CONSULTATION_BANNER").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache LAUNCHER_LIVE_BANNER = createBuilder("YMK_LAUNCHER_LIVE_BANNER").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache HOW_TO_POST_MAPPING = createBuilder("BC_HOW_TO_POST_MAPPING_TO_LOOK").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache PROMOTION_TASK_DEFAULT = createBuilder("GET_PROMOTION_TASK_DEFAULT").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache PROMOTION_TASK_COSTUME_LOOKS = createBuilder("GET_PROMOTION_TASK_COSTUME_LOOKS").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache PROMOTION_TASK_NATURAL_LOOKS = createBuilder("GET_PROMOTION_TASK_NATURAL_LOOKS").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache SKU_STATUS = createBuilder("SKU_STATUS_CACHE").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache SKU_GUID_STATUS = createBuilder("SKU_GUID_STATUS").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache AD_UNIT_LIST_TASK = createBuilder("GET_AD_UNIT_LIST_TASK").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache AD_UNIT_CONTENT_TASK = createBuilder("GET_AD_UNIT_CONTENT_TASK").add(new TimestampCacheFactory()).build();
    /**
     * Uses the same timestamp rule, except that when getNativeAdCacheHours is positive, that many
     * hours replace the one-day limit. For example, 6 becomes 21,600,000 ms, and 0 or less falls
     * back to one day.
     */
    public static final PeriodicCache NATIVE_AD_CACHE = createBuilder("NATIVE_AD").add(new ValidatorFactory() {
        @Override
        public CacheValidator create(PreferencesWrapper preferencesWrapper, String s) {
            return new TimestampCache(preferencesWrapper, s) {
                @Override
                protected boolean isExpired() {
                    final int cacheTimeMS = QuickLaunchPreferenceHelper.getNativeAdCacheHours();
                    if (cacheTimeMS > 0) {
                        return isExpiredAfter(TimeUnit.HOURS.toMillis(cacheTimeMS));
                    } else {
                        return super.isExpired();
                    }
                }
            };
        }
    }).build();
    public static final PeriodicCache TUTORIAL_POST_STATUS = createBuilder("TUTORIAL_POST_STATUS").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache MAKEUP_STORE_SHOPPING_LINK_STATUS = createBuilder("MAKEUP_STORE_SHOPPING_LINK_STATUS").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache PRODUCT_PREVIEW = createBuilder("PRODUCT_PREVIEW").add(new TimestampCacheFactory()).build();
    public static final PeriodicCache SHOP_THE_LOOK = createBuilder("SHOP_THE_LOOK").add(new CountryCacheFactory()).add(new TimestampCacheFactory()).build();
    public static final PeriodicCache INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE = createBuilder(
            "INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE").add(new CountryCacheFactory()).add(new TimestampCacheFactory()).build();
    public static final PeriodicCache INPLACE_MAKEUP_COLLECTION = createBuilder("INPLACE_MAKEUP_COLLECTION").add(new CountryCacheFactory())
            .add(new TimestampCacheFactory()).build();
    public static final PeriodicCache INPLACE_MAKEUP_COLLECTION_METADATA = createBuilder("INPLACE_MAKEUP_COLLECTION_METADATA").add(
            new CountryCacheFactory()).add(new TimestampCacheFactory()).build();
    public static final PeriodicCache TOP_N_MAKEUP_COLLECTION = createBuilder("TOP_N_MAKEUP_COLLECTION").add(new CountryCacheFactory())
            .add(new TimestampCacheFactory()).build();
    public static final PeriodicCache TOP_N_MAKEUP_COLLECTION_METADATA = createBuilder("TOP_N_MAKEUP_COLLECTION_METADATA").add(
            new CountryCacheFactory()).add(new TimestampCacheFactory()).build();
    public static final PeriodicCache YCS_TILE = createBuilder("YCS_TILE").add(new TimestampCacheFactory()).build();

    private final PreferenceCacheStore cache;

    /*
     * Remembers whether the keys of the former cache scheme have been removed.
     */
    private static final PreferencesWrapper OLD_KEY_STORE = new PreferencesWrapper("PeriodicCacheOldKey");

    private LanguageCache languageCache;

    private CountryCache countryCache;

    /**
     * Every cache therefore carries a LanguageCache validator, which is why isLanguageChanged
     * needs no null check.
     */
    private static Builder createBuilder(String key) {
        return new Builder(key).add(new LanguageCacheFactory());
    }

    /**
     * Factories are passed to the store builder in the order they were added. The store is built
     * before assignCaches runs, because getCached only holds an instance after the factory's
     * create has been called.
     */
    private PeriodicCache(Builder builder) {
        PreferencesWrapper wrapper = new PreferencesWrapper("PERIODIC_CACHE_" + builder.key);
        final PreferenceCacheStoreBuilder cacheBuilder = new PreferenceCacheStoreBuilder(wrapper, builder.key);

        for (ValidatorFactory validatorFactory : builder.factories) {
            cacheBuilder.addValidator(validatorFactory);
        }

        cache = cacheBuilder.build();
        assignCaches(builder);
    }

    /**
     * Picks the language and country validators out of this cache's own factories. Caches without
     * a CountryCacheFactory keep countryCache as null.
     */
    private void assignCaches(Builder builder) {
        for (ValidatorFactory factory : builder.factories) {
            if (factory instanceof LanguageCacheFactory) {
                languageCache = ((LanguageCacheFactory) factory).getCached();
            } else if (factory instanceof CountryCacheFactory) {
                countryCache = ((CountryCacheFactory) factory).getCached();
            }
        }
    }

    public boolean isExpired() {
        return cache.isExpired();
    }

    /**
     * The validators' update methods record the current time, locale alias or country code, which
     * resets the staleness checks.
     */
    public void invalidate() {
        cache.updateValidators();
    }

    /**
     * Stores the text form, so getJsonObject and getJsonArray parse it again on every read.
     */
    public void put(JSONObject data) {
        cache.put(data.toString());
    }

    public void put(JSONArray data) {
        cache.put(data.toString());
    }

    public void put(String data) {
        cache.put(data);
    }

    public JSONObject getJsonObject() {
        return JsonUtils.parseObject(cache.get());
    }

    public JSONArray getJsonArray() {
        return JsonUtils.toJsonArray(cache.get());
    }

    public String getString() {
        return cache.get();
    }

    public void clearEntries() {
        cache.remove();
    }

    public void clearExpired() {
        cache.clear();
    }

    public boolean isLanguageChanged() {
        return languageCache.isExpired();
    }

    /**
     * Returns false for caches that were built without a country validator.
     */
    public boolean isCountryChanged() {
        return countryCache != null && countryCache.isExpired();
    }

    /**
     * Reads a flag from its own preference file that defaults to false. markOldKeysRemoved only
     * sets the flag; it deletes nothing itself.
     */
    public static boolean isOldKeysRemoved() {
        return OLD_KEY_STORE.getBoolean("OLD_KEYS_REMOVED", false);
    }

    public static void markOldKeysRemoved() {
        OLD_KEY_STORE.putBoolean("OLD_KEYS_REMOVED", true);
    }

    /**
     * Expires a cache by age. The preference key gets a "_TIMESTAMP" suffix, so the validators of
     * one cache never overwrite each other's entries.
     */
    private static class TimestampCache extends CacheValidator {

        private static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(1);

        TimestampCache(PreferencesWrapper wrapper, String key) {
            super(wrapper, key + "_TIMESTAMP");
        }

        @Override
        protected boolean isExpired() {
            return isExpiredAfter(MAX_AGE_MILLIS);
        }

        /**
         * A key that was never written reads as 0, so its age is the whole current epoch time and
         * it counts as expired. With a limit of 86,400,000 ms, an age of exactly that amount is
         * still valid, and one more millisecond expires it.
         */
        final boolean isExpiredAfter(long millis) {
            long date = store.getLong(key, 0);
            long age = System.currentTimeMillis() - date;
            return age > millis;
        }

        @Override
        protected void update() {
            store.putLong(key, System.currentTimeMillis());
        }
    }

    private static final class LanguageCache extends CacheValidator {

        LanguageCache(PreferencesWrapper wrapper, String key) {
            super(wrapper, key + "_LANGUAGE");
        }

        @Override
        protected boolean isExpired() {
            // Compares the current locale alias with the stored one, ignoring case. When nothing
            // is stored, the empty string never matches a non-empty alias, so the cache counts as
            // expired.
            return !LocaleNames.getLocaleStringAlias().equalsIgnoreCase(store.getString(key, ""));
        }

        @Override
        protected void update() {
            store.putString(key, LocaleNames.getLocaleStringAlias());
        }
    }

    private static final class CountryCache extends CacheValidator {

        CountryCache(PreferencesWrapper wrapper, String key) {
            super(wrapper, key + "_COUNTRY");
        }

        @Override
        protected boolean isExpired() {
            // Works the same way as the language check, but against RegionUtils.getCountryCode(),
            // under a "_COUNTRY" suffix.
            return !RegionUtils.getCountryCode().equalsIgnoreCase(store.getString(key, ""));
        }

        @Override
        protected void update() {
            store.putString(key, RegionUtils.getCountryCode());
        }
    }

    /**
     * Keeps the last validator that create built, so the owning PeriodicCache can query it
     * directly. The field is volatile so that a create on one thread is seen by getCached on
     * another. create is final, so subclasses supply only createCache.
     */
    private static abstract class CacheFactory<T extends CacheValidator> implements ValidatorFactory {

        private volatile T cached;

        T getCached() {
            return cached;
        }

        @Override
        public final T create(PreferencesWrapper wrapper, String key) {
            cached = createCache(wrapper, key);
            return cached;
        }

        abstract T createCache(PreferencesWrapper wrapper, String key);
    }

    private final static class TimestampCacheFactory extends CacheFactory<TimestampCache> {

        private TimestampCacheFactory() {
        }

        @Override
        public TimestampCache createCache(PreferencesWrapper wrapper, String key) {
            return createTimestampCache(wrapper, key);
        }

        public TimestampCache createTimestampCache(PreferencesWrapper wrapper, String key) {
            return new TimestampCache(wrapper, key);
        }
    }

    private final static class LanguageCacheFactory extends CacheFactory<LanguageCache> {

        private LanguageCacheFactory() {
        }

        @Override
        public LanguageCache createCache(PreferencesWrapper wrapper, String key) {
            return createLanguageCache(wrapper, key);
        }

        public LanguageCache createLanguageCache(PreferencesWrapper wrapper, String key) {
            return new LanguageCache(wrapper, key);
        }
    }

    private static final class CountryCacheFactory extends CacheFactory<CountryCache> {

        private CountryCacheFactory() {
        }

        @Override
        public CountryCache createCache(PreferencesWrapper wrapper, String key) {
            return createCountryCache(wrapper, key);
        }

        public CountryCache createCountryCache(PreferencesWrapper wrapper, String key) {
            return new CountryCache(wrapper, key);
        }
    }

    /**
     * Collects a cache key and its validator factories, kept in insertion order by the ArrayList.
     */
    private static final class Builder {

        private final String key;

        private final Collection<ValidatorFactory> factories = new ArrayList<>();

        private Builder(String key) {
            this.key = key;
        }

        Builder add(ValidatorFactory factory) {
            factories.add(factory);
            return this;
        }

        PeriodicCache build() {
            return new PeriodicCache(this);
        }
    }

    public static final class PeriodicCacheCleaner {

        /**
         * Removes the keys of the old layout from the PreferenceHelper store, which is separate
         * from the "PERIODIC_CACHE_" files.
         */
        public static void clearStaleKeys() {
            PreferenceHelper.getInstance().removeKeys(staleKeys());
        }

        private static Iterable<String> staleKeys() {
            List<String> oldKeys = ImmutableList.of("PF_YMK_LAUNCHER_BANNER", "PF_YMK_CONSULTATION_BANNER",
                    "BC_HOW_TO_POST_MAPPING_TO_LOOK", "GetPromotionTaskDefault", "GetPromotionTaskCostume_Looks",
                    "GetPromotionTaskNatural_Looks", "SKU_STATUS_CACHE", "GetStatus", "GetADUnitListTask", "GetADUnitContentTask",
                    "FULL_TREE", "EDIT_TREE", "LIVE_TREE", "NATIVE_AD", "TUTORIAL_POST_STATUS", "MAKEUP_STORE_SHOPPING_LINK_STATUS",
                    "PRODUCT_PREVIEW", "SHOP_THE_LOOK", "YCS_TILE");

            ImmutableList.Builder<String> keys = ImmutableList.builder();

            // Makes four keys per old name. For "NATIVE_AD" these are "CacheUtils NATIVE_AD",
            // "NATIVE_AD_LAST_QUERY_TIME", "NATIVE_AD_LAST_QUERY_LANGUAGE" and
            // "NATIVE_AD_LAST_QUERY_COUNTRY", so the 19 names yield 76 keys.
            for (String key : oldKeys) {
                keys.add("CacheUtils " + key);
                keys.add(key + "_LAST_QUERY_TIME");
                keys.add(key + "_LAST_QUERY_LANGUAGE");
                keys.add(key + "_LAST_QUERY_COUNTRY");
            }

            return keys.build();
        }
    }
}
