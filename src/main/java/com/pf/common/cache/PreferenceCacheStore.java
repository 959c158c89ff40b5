/*
 * Keeps one string value under a primary key in a PreferencesWrapper, with validator records
 * stored beside it under derived keys such as key_TIMESTAMP and key_LANGUAGE. put writes the value
 * and then refreshes every validator. isExpired is true as soon as any validator says so, and
 * false when there are none. remove deletes just the value and the validator keys, while clear
 * wipes the whole preferences store.
 */
package com.pf.common.cache;

import com.google.common.collect.ImmutableList;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Locales;
import com.pf.common.utility.PreferencesWrapper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stores a single string preference together with validators that decide when it is expired.
 */
public final class PreferenceCacheStore {

    private final String key;
    private final PreferencesWrapper store;

    private final List<CacheValidator> validators;

    private PreferenceCacheStore(PreferenceCacheStoreBuilder builder) {
        this.store = builder.store;
        this.key = builder.key;
        // Turns the builder's list into an immutable list, so the validators are fixed after
        // build, in the order they were added.
        this.validators = builder.validators.build();
    }

    public boolean isExpired() {
        for (CacheValidator validator : validators) {
            if (validator.isExpired()) {
                return true;
            }
        }
        return false;
    }

    public void put(String value) {
        store.putString(key, value);
        // Stamping after the write marks the value as fresh as of this put.
        updateValidators();
    }

    public void updateValidators() {
        for (CacheValidator validator : validators) {
            validator.update();
        }
    }

    public String get() {
        // A missing value reads as an empty string.
        return store.getString(key, "");
    }

    public void remove() {
        store.remove(key);
        for (CacheValidator validator : validators) {
            validator.removeEntry();
        }
    }

    public void clear() {
        // Wipes every key in the preferences, not only this cache's, and then has each validator
        // clear its own store as well.
        store.clear();
        for (CacheValidator validator : validators) {
            validator.clearStore();
        }
    }

    public abstract static class CacheValidator {

        protected final PreferencesWrapper store;
        protected final String key;

        public CacheValidator(PreferencesWrapper store, String key) {
            this.store = store;
            this.key = key;
        }

        protected abstract boolean isExpired();

        protected abstract void update();

        /**
         * Deletes only this validator's derived key.
         */
        final void removeEntry() {
            store.remove(key);
        }

        final void clearStore() {
            store.clear();
        }
    }

    /**
     * Auxiliary interface to contain the logic for creating {@link CacheValidator}s.
     * @see PreferenceCacheStoreBuilder#addValidator(ValidatorFactory)
     */
    public interface ValidatorFactory {
        CacheValidator create(PreferencesWrapper store, String primaryKey);
    }

    /**
     * Builder for {@code PreferenceCacheStore}.
     */
    public static final class PreferenceCacheStoreBuilder {

        private final ImmutableList.Builder<CacheValidator> validators = ImmutableList.builder();
        
        private final PreferencesWrapper store;
        private final String key;

        public PreferenceCacheStoreBuilder(PreferencesWrapper store, String key) {
            // A null store or key is rejected here, at construction, not later on first use.
            this.store =  Preconditions2.checkNotNull(store, "preferences can't be null");
            this.key = Preconditions2.checkNotNull(key, "primaryKey can't be null");
        }

        public PreferenceCacheStoreBuilder addLanguageValidator() {
            validators.add(new LanguageValidator(store, key));
            return this;
        }

        public PreferenceCacheStoreBuilder addMaxAge(long maxAge, TimeUnit timeUnit) {
            // Example: addMaxAge(30, TimeUnit.MINUTES) becomes addMaxAgeMillis(1800000).
            return addMaxAgeMillis(timeUnit.toMillis(maxAge));
        }

        public PreferenceCacheStoreBuilder addMaxAgeMillis(long maxAgeMillis) {
            validators.add(new TimestampValidator(store, key, maxAgeMillis));
            return this;
        }

        public PreferenceCacheStoreBuilder addValidator(ValidatorFactory factory) {
            // The factory gets the primary key itself, so its validator must add its own suffix;
            // otherwise update and removeEntry would write over or delete the cached value.
            validators.add(factory.create(store, key));
            return this;
        }

        public PreferenceCacheStore build() {
            return new PreferenceCacheStore(this);
        }
    }

    private static final class TimestampValidator extends CacheValidator {

        private final long maxAgeMillis;

        TimestampValidator(PreferencesWrapper store, String primaryKey, long maxAgeMillis) {
            // For primary key FEED, the time is stored under FEED_TIMESTAMP.
            super(store, primaryKey + "_TIMESTAMP");
            this.maxAgeMillis = maxAgeMillis;
        }

        @Override
        protected boolean isExpired() {
            final long timeStampMillis = store.getLong(key, 0);
            final long now = System.currentTimeMillis();

            final long timeDeltaMillis = now - timeStampMillis;
            // abs makes a future stamp count as expired; with no stamp the default 0 gives a huge
            // age. With a limit of 60000, 60000 ms is still fresh and 60001 ms has expired.
            return Math.abs(timeDeltaMillis) > maxAgeMillis;
        }

        @Override
        protected void update() {
            store.putLong(key, System.currentTimeMillis());
        }
    }

    private static final class LanguageValidator extends CacheValidator {

        LanguageValidator(PreferencesWrapper store, String primaryKey) {
            super(store, primaryKey + "_LANGUAGE");
        }

        @Override
        protected boolean isExpired() {
            String oldLanguageTag = store.getString(key, "");
            // The comparison ignores case; a missing stamp reads as an empty string, so it counts
            // as expired whenever the default tag is not empty.
            return  !Locales.getDefaultLocaleTag().equalsIgnoreCase(oldLanguageTag);
        }

        @Override
        protected void update() {
            store.putString(key, Locales.getDefaultLocaleTag());
        }
    }
}
