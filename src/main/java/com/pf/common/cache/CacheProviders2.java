/*
 * Defines caches kept in preferences, plus a CacheConfig holding one enabled flag. The keyed
 * caches (JsonCache, ExpiringJsonCache, StringCache) write string entries into a
 * PreferencesWrapper that the subclass supplies through createStore, and wipe the whole store once
 * it holds 50 or more keys. The single-value caches delegate to a PreferenceCacheStore whose
 * validators decide expiry. getConfig reports enabled as false for JsonCache and StringCache and
 * as the current expired state for the others.
 */
package com.pf.common.cache;

import android.text.TextUtils;

import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CacheProviders2 {

    /**
     * Default cache configuration, which is enabled.
     */
    public static final CacheConfig DEFAULT = new CacheConfig.CacheConfigBuilder().build();


    public interface ClearableCache {
        void clear();
    }

    /**
     * Interface for single-value caches stored in preferences.
     * @param <T> The value type.
     */
    public interface PreferenceCache<T> extends ClearableCache {
    }

    /**
     * Interface for keyed caches.
     * @param <K> The key type.
     * @param <V> The value type.
     */
    public interface NetworkCache<K, V> extends ClearableCache {
    }


    public static abstract class JsonCache implements NetworkCache<String,JSONObject> {

        public JSONObject get(String key) {
            try {
                String s = getStore().getString(key, "");
                // An empty string means either a missing key (the default given to getString) or a
                // stored empty value; both give null, as does unparsable JSON, which is logged.
                return  TextUtils.isEmpty(s)
                            ? null
                            : new JSONObject(s);

            } catch (Throwable e) {
                Log.e("NetworkCacheProvider", "get key=" + key, e);
                return null;
            }
        }

        public void put(String key, JSONObject value) {
            // Size cap: with 50 or more keys stored, every entry is dropped before writing, even
            // if the key already exists, so the store holds 1 key right after such a put.
            if(getStore().getAll().keySet().size() >= 50) {
                getStore().clear();
            }
            // value must not be null, since toString is called on it.
            getStore().putString(key, value.toString());
        }

        @Override
        public void clear() {
            getStore().clear();
        }

        protected abstract PreferencesWrapper createStore();

        private PreferencesWrapper store;

        /**
         * createStore runs on first use and its result is kept for all later calls.
         */
        private PreferencesWrapper getStore() {
            if(store == null) {
                store = createStore();
            }
            return store;
        }

        /**
         * Plain keyed caches always report enabled as false.
         */
        public CacheConfig getConfig() {
            return new CacheConfig.CacheConfigBuilder().setEnabled(false).build();
        }
    }

    public static abstract class ExpiringJsonCache extends JsonCache {

        /**
         * These keep their defaults until setExpiry runs; with no timestamp key the timestamp
         * reads as 0 and the limit as 0, so isExpired is true.
         */
        private long maxAgeMillis;
        private String timestampKey;

        /**
         * JsonCache's store field and getStore are private, so this class keeps its own, filled by
         * its own createStore call; the inherited get and clear go through JsonCache's store.
         */
        private PreferencesWrapper store;

        private PreferencesWrapper getStore() {
            if(store == null) {
                store = createStore();
            }
            return store;
        }

        /**
         * Example: setExpiry("FEED", 2, TimeUnit.HOURS) keeps the time under FEED_TIMESTAMP with a
         * limit of 7200000 ms; the parameter named maxAgeMillis is in timeUnit units.
         */
        protected void setExpiry(String prefix, long maxAgeMillis, TimeUnit timeUnit) {
            this.timestampKey = prefix + "_TIMESTAMP";
            this.maxAgeMillis = timeUnit.toMillis(maxAgeMillis);
        }

        protected boolean isExpired() {
            // With no saved timestamp the age is the whole clock value, so expired; a future
            // timestamp gives a negative age and counts as fresh.
            return System.currentTimeMillis() - getTimestamp() > this.maxAgeMillis;
        }

        @Override
        public void put(String key, JSONObject value) {

            // Once the age limit has passed, all older entries are dropped before the new one is
            // written.
            if(isExpired() || getStore().getAll().keySet().size() >= 50) {
                getStore().clear();
            }

            getStore().putString(key, value.toString());
            // Every put moves the timestamp, so the age counts from the latest write, not the
            // oldest entry.
            setTimestamp(System.currentTimeMillis());
        }

        @Override
        public CacheConfig getConfig() {
            // enabled mirrors isExpired: it turns true once the age limit has passed.
            return new CacheConfig.CacheConfigBuilder().setEnabled(isExpired()).build();
        }

        private void setTimestamp(long timestamp) {
            if(!TextUtils.isEmpty(timestampKey)) {
                getStore().putLong(timestampKey, timestamp);
            }
        }

        private long getTimestamp() {
            return !TextUtils.isEmpty(timestampKey) ? getStore().getLong(timestampKey, 0) : 0L;
        }
    }

    public static abstract class StringCache implements NetworkCache<String,String> {

        public String get(String key) {
            // A missing key gives an empty string, not null.
            return getStore().getString(key, "");
        }

        public void put(String key, String value) {
            if (getStore().getAll().keySet().size() >= 50) {
                getStore().clear();
            }
            getStore().putString(key, value);
        }

        @Override
        public void clear() {
            getStore().clear();
        }

        protected abstract PreferencesWrapper createStore();

        private PreferencesWrapper store;

        private PreferencesWrapper getStore() {
            if(store == null) {
                store = createStore();
            }
            return store;
        }

        public CacheConfig getConfig() {
            return new CacheConfig.CacheConfigBuilder().setEnabled(false).build();
        }
    }



    public static abstract class JsonPreferenceCache implements PreferenceCache<JSONObject> {

        public JSONObject get() {
            try {

                // Empty means nothing is stored, because PreferenceCacheStore.get defaults to an
                // empty string; it maps to null, as a parse failure does.
                String jsonString = getStore().get();

                return TextUtils.isEmpty(jsonString)
                    ? null
                    : new JSONObject(jsonString);

            } catch (Throwable e) {
                Log.e("JSONPreferenceCacheProvider", "get", e);
                return null;
            }
        }

        public void put(JSONObject value) {
            // value must not be null. PreferenceCacheStore.put also stamps every validator, so the
            // value reads as fresh right afterwards.
            getStore().put(value.toString());
        }

        @Override
        public void clear() {
            // Removes only this value and its validator keys; other keys in the preferences stay.
            getStore().remove();
        }

        /**
         * Please be careful to use this function. This function will clean all cache and clean all validator information and time stamp in cache too.
         */
        public void clearAll() {
            getStore().clear();
        }

        protected abstract PreferenceCacheStore createStore();

        private PreferenceCacheStore store;

        private PreferenceCacheStore getStore() {
            if(store == null) {
                store = createStore();
            }
            return store;
        }

        public CacheConfig getConfig() {
                // enabled is true as soon as any validator of the store reports expiry.
                return new CacheConfig.CacheConfigBuilder().setEnabled(getStore().isExpired()).build();
        }
    }

    public static abstract class StringPreferenceCache implements PreferenceCache<String> {

        public String get() {
            return getStore().get();
        }

        public void put(String value) {
            getStore().put(value);
        }

        @Override
        public void clear() {
            getStore().remove();
        }

        protected abstract PreferenceCacheStore createStore();

        private PreferenceCacheStore store;

        private PreferenceCacheStore getStore() {
            if(store == null) {
                store = createStore();
            }
            return store;
        }

        public CacheConfig getConfig() {
            return new CacheConfig.CacheConfigBuilder().setEnabled(getStore().isExpired()).build();
        }
    }



    /**
     * Immutable once built; a CacheConfigBuilder starts with enabled set to true.
     */
    public static final class CacheConfig {

        public final boolean enabled;

        private CacheConfig(CacheConfigBuilder builder) {
            enabled = builder.enabled;
        }


        public static class CacheConfigBuilder {
            public boolean enabled;

            public CacheConfigBuilder() {
                setEnabledByDefault();
            }

            private void setEnabledByDefault() {
                enabled = true;
            }

            public CacheConfigBuilder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public CacheConfig build() {
                return new CacheConfig(this);
            }
        }
    }
}
