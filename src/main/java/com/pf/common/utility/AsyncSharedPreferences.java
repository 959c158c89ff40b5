/*
 * Wraps a SharedPreferences in an in-memory overlay, so edits are visible to reads at once while
 * disk writes happen later on one background thread. Editors gather changes in their own map. On
 * commit or apply, under the write lock, they move those changes into the shared overlay and queue
 * a CommitCallable that replays them on the base preferences. Reads take the read lock and check
 * the overlay before the base. Instances come only from open(), which keeps one per
 * SharedPreferences object in CACHE, so all editors of one file share the same overlay and lock.
 * Change listeners are not supported.
 */
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.futures.FutureUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Preferences 개념을 확장하되, 비동기로 치환
 * - 기능: Preferences 처럼 동작하도록 get() 과 set() 을 지원하며, commit() 시 Callable 로 커밋을 시도
 * 이 동작은 단일로 수행되기에, 수행 중에 편집 관련 메소드를 부르면 나중에 처리가 반영된다.
 * OnSharedPreferenceChangeListener 는 구현된 바 없다.
 */
public final class AsyncSharedPreferences implements Preferences {
    /** 커밋 작업이 수행될 터 */
    private static final Executor EXECUTOR = Executors
            .newSingleThreadExecutor(NamedThreadFactory.withName("AsyncSharedPreferences"));

    /** 각 프리퍼런스 마다 별개로 존재 필요 */
    private static final LoadingCache<SharedPreferences, AsyncSharedPreferences> CACHE = CacheBuilder.newBuilder()
            .build(new CacheLoader<SharedPreferences, AsyncSharedPreferences>() {
                // Called by the cache on the first lookup of a given SharedPreferences; later
                // lookups return the same instance.
                @Override
                public AsyncSharedPreferences load(SharedPreferences key) throws Exception {
                    return create(key);
                }

                public AsyncSharedPreferences create(SharedPreferences basePrefs) {
                    return new AsyncSharedPreferences(basePrefs);
                }
            });

    /**
     * Getters hold the read lock and commitInternal holds the write lock, so a read never sees the
     * overlay halfway through an update.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true /* fair */);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /** ABSENT 값은 제거된 키를 의미한다. 가장 최근 clear() 시점 후부터의 증분을 담는다. */
    private final Map<String, Object> pendingValues = new HashMap<String, Object>();

    /**
     * Private sentinel compared by identity, so no value a caller stores can be mistaken for a
     * removal; the put methods map null and remove() to it.
     */
    private static final Object ABSENT = new Object();

    private final SharedPreferences basePrefs;

    /**
     * Set by the first committed clear and never reset. After that, reads ignore basePrefs and see
     * only pendingValues.
     */
    private boolean cleared;

    /**
     * Runs on EXECUTOR and replays one editor's snapshot onto the real SharedPreferences. Its
     * Boolean result is what the commit future yields.
     */
    private static final class CommitCallable implements Callable<Boolean> {
        private final Map<String, Object> pending;
        private final boolean clearFirst;
        private final SharedPreferences prefs;

        CommitCallable(SharedPreferences basePrefs, boolean clearFirst, Map<String, Object> changes) {
            this.prefs = basePrefs;
            this.clearFirst = clearFirst;
            this.pending = changes;
        }

        @Override
        public Boolean call() throws Exception {
            // Everything is caught, including the AssertionError from applyEntry, and logged, so
            // the future completes with false instead of failing.
            try {
                SharedPreferences.Editor e = prefs.edit();
                // The clear is applied before the entries, so puts from the same commit land on
                // the emptied storage.
                if (clearFirst) {
                    e.clear();
                }
                for (Map.Entry<String, Object> entry : pending.entrySet()) {
                    applyEntry(e, entry);
                }
                // This synchronous commit runs on the executor thread, never on the caller's
                // thread.
                return e.commit();
            } catch (Throwable t) {
                Log.e("AsyncSharedPreferences", "CommitCallable#call()", t);
                return false;
            }
        }

        /**
         * Handles the same value types the editor stores, checking ABSENT first. Any other type
         * throws AssertionError, which call() turns into a false result.
         */
        @SuppressWarnings("unchecked")
        private static void applyEntry(SharedPreferences.Editor e, Map.Entry<String, ?> entry) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == ABSENT) {
                e.remove(key);
            } else if (value instanceof String) {
                e.putString(key, (String) value);
            } else if (value instanceof Set) {
                // Unchecked, but every set reaching here was copied from a Set<String> by
                // putStringSetValue.
                e.putStringSet(key, (Set<String>) value);
            } else if (value instanceof Integer) {
                e.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                e.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                e.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                e.putBoolean(key, (Boolean) value);
            } else {
                throw new AssertionError();
            }
        }
    }

    /**
     * Per-editor change buffer. Nothing reaches the shared overlay or the disk until commit() or
     * apply().
     */
    private final class PendingEditor implements PreferencesEditor {
        /**
         * Guarded by lock rather than by the outer read/write lock, so puts on one editor do not
         * block readers.
         */
        private final Map<String, Object> pendingChanges = new HashMap<String, Object>();
        private final Object lock = new Object();
        private boolean clearRequested;

        public Preferences.PreferencesEditor putStringValue(String key, String value) {
            synchronized (lock) {
                // A null string is stored as ABSENT, so it acts as a removal: after putString("k",
                // null) and a commit, getString("k", "d") returns "d".
                pendingChanges.put(key, value == null ? ABSENT : value);
                return PendingEditor.this;
            }
        }

        public Preferences.PreferencesEditor putStringSetValue(String key, Set<String> values) {
            synchronized (lock) {
                // Copied so that later changes to the caller's set do not alter the pending value.
                // A null set means removal.
                pendingChanges.put(key, values != null ? ImmutableSet.copyOf(values) : ABSENT);
                return PendingEditor.this;
            }
        }

        public Preferences.PreferencesEditor putIntValue(String key, int value) {
            synchronized (lock) {
                // Stored boxed as Integer, and the getters cast by type, so this key must be read
                // back with getInt.
                pendingChanges.put(key, value);
                return PendingEditor.this;
            }
        }

        public Preferences.PreferencesEditor putLongValue(String key, long value) {
            synchronized (lock) {
                pendingChanges.put(key, value);
                return PendingEditor.this;
            }
        }

        public Preferences.PreferencesEditor putFloatValue(String key, float value) {
            synchronized (lock) {
                pendingChanges.put(key, value);
                return PendingEditor.this;
            }
        }

        public Preferences.PreferencesEditor putBooleanValue(String key, boolean value) {
            synchronized (lock) {
                pendingChanges.put(key, value);
                return PendingEditor.this;
            }
        }

        public Preferences.PreferencesEditor removeValue(String key) {
            synchronized (lock) {
                pendingChanges.put(key, ABSENT);
                return PendingEditor.this;
            }
        }

        /**
         * Only raises a flag. The clear itself happens in commitInternal, ahead of this editor's
         * other changes.
         */
        public Preferences.PreferencesEditor clearAll() {
            synchronized (lock) {
                clearRequested = true;
                return PendingEditor.this;
            }
        }

        @Override
        public boolean commit() {
            // Unlike apply(), passes the queued future to FutureUtils.getUnchecked and returns its
            // Boolean, the result of the base Editor.commit.
            ListenableFuture<Boolean> future = commitInternal();
            return FutureUtils.getUnchecked(future);
        }

        @Override
        public void apply() {
            // The future is dropped, but commitInternal has already merged the changes into the
            // overlay, so reads see them right away.
            commitInternal();
        }

        private ListenableFuture<Boolean> commitInternal() {
            final boolean clearFirst;
            final Map<String, Object> changes;

            // Holding the write lock through the submit makes the order of overlay updates across
            // editors match the order in which the single-thread executor writes them.
            writeLock.lock();
            try {
                // Taking the editor's lock inside the write lock snapshots its changes and clears
                // them as one step, with no put slipping in between.
                synchronized (lock) {
                    clearFirst = clearRequested;
                    // Example: base holds a=1; an editor calls clear() and putInt("b", 2), then
                    // commits. The overlay becomes {b=2} and cleared becomes true, so getInt("a",
                    // 0) returns 0 and getAll() returns {b=2}.
                    if (clearRequested) {
                        pendingValues.clear();
                        cleared = true;
                        clearRequested = false;
                    }
                    // An immutable snapshot goes to the callable, so clearing pendingChanges below
                    // does not affect the queued write.
                    changes = ImmutableMap.copyOf(pendingChanges);
                    pendingValues.putAll(changes);
                    pendingChanges.clear();
                }

                ListenableFutureTask<Boolean> future = ListenableFutureTask.create(new CommitCallable(basePrefs,
                        clearFirst, changes));

                // EXECUTOR has a single thread, so commits reach the disk one at a time, in
                // submission order.
                EXECUTOR.execute(future);
                return future;
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * The SharedPreferences.Editor methods each delegate to the matching typed method, so both
         * sets of names share one buffer.
         */
        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            return putStringValue(key, value);
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set stringSet) {
            return putStringSetValue(key, stringSet);
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            return putIntValue(key, value);
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            return putLongValue(key, value);
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            return putFloatValue(key, value);
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            return putBooleanValue(key, value);
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            return removeValue(key);
        }

        @Override
        public SharedPreferences.Editor clear() {
            return clearAll();
        }
    }

    /**
     * Each call returns a new editor with its own buffer. Editors share only the overlay, which
     * they update at commit time.
     */
    @Override
    public SharedPreferences.Editor edit() {
        return newEditor();
    }

    /**
     * The cache is keyed on the SharedPreferences object, so every call that gets the same object
     * back shares one instance.
     */
    public static Preferences open(String name) {
        SharedPreferences prefs = PfCommon.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        return CACHE.getUnchecked(prefs);
    }

    /**
     * Private: the only way in is CACHE, which keeps one overlay per base object.
     */
    private AsyncSharedPreferences(SharedPreferences basePrefs) {
        this.basePrefs = Preconditions2.checkNotNull(basePrefs, "basePreferences can't be null");
    }

    @Override
    public final Map<String, ?> getAll() {
        readLock.lock();
        try {
            if (cleared) {
                Map<String, Object> map = new HashMap<String, Object>(pendingValues);
                // Removing through the values() view drops every entry whose value is ABSENT.
                map.values().removeAll(Collections.singleton(ABSENT));
                return map;
            }
            Map<String, Object> map = new HashMap<String, Object>(basePrefs.getAll());

            Set<Map.Entry<String, Object>> set = pendingValues.entrySet();
            for (Map.Entry<String, Object> e : set) {
                String key = e.getKey();
                Object value = e.getValue();
                if (value == ABSENT) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
            }
            return map;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final String getString(String key, String defaultValue) {
        readLock.lock();
        try {
            if (cleared && !pendingValues.containsKey(key)) {
                return defaultValue;
            }
            if (pendingValues.containsKey(key)) {
                Object value = pendingValues.get(key);
                return value != ABSENT ? (String) value : defaultValue;
            }
            return basePrefs.getString(key, defaultValue);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final Set<String> getStringSet(String key, Set<String> defaultValues) {
        readLock.lock();
        try {
            if (cleared && !pendingValues.containsKey(key)) {
                return defaultValues;
            }
            if (pendingValues.containsKey(key)) {
                Object value = pendingValues.get(key);
                return value != ABSENT ? (Set<String>) value : defaultValues;
            }
            return basePrefs.getStringSet(key, defaultValues);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final int getInt(String key, int defaultValue) {
        readLock.lock();
        try {
            if (cleared && !pendingValues.containsKey(key)) {
                return defaultValue;
            }
            if (pendingValues.containsKey(key)) {
                Object value = pendingValues.get(key);
                // Cast and unboxing of the overlay value; a key written with another put type
                // fails here.
                return value != ABSENT ? (Integer) value : defaultValue;
            }
            return basePrefs.getInt(key, defaultValue);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final long getLong(String key, long defaultValue) {
        readLock.lock();
        try {
            if (cleared && !pendingValues.containsKey(key)) {
                return defaultValue;
            }
            if (pendingValues.containsKey(key)) {
                Object value = pendingValues.get(key);
                return value != ABSENT ? (Long) value : defaultValue;
            }
            return basePrefs.getLong(key, defaultValue);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final float getFloat(String key, float defaultValue) {
        readLock.lock();
        try {
            if (cleared && !pendingValues.containsKey(key)) {
                return defaultValue;
            }
            if (pendingValues.containsKey(key)) {
                Object value = pendingValues.get(key);
                return value != ABSENT ? (Float) value : defaultValue;
            }
            return basePrefs.getFloat(key, defaultValue);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final boolean getBoolean(String key, boolean defaultValue) {
        readLock.lock();
        try {
            if (cleared && !pendingValues.containsKey(key)) {
                return defaultValue;
            }
            if (pendingValues.containsKey(key)) {
                Object value = pendingValues.get(key);
                return value != ABSENT ? (Boolean) value : defaultValue;
            }
            return basePrefs.getBoolean(key, defaultValue);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final boolean contains(String key) {
        readLock.lock();
        try {
            if (cleared) {
                return pendingValues.containsKey(key) && pendingValues.get(key) != ABSENT;
            }
            if (pendingValues.containsKey(key)) {
                return pendingValues.get(key) != ABSENT;
            }
            return basePrefs.contains(key);
        } finally {
            readLock.unlock();
        }
    }

    public final PreferencesEditor newEditor() {
        return new PendingEditor();
    }

    /**
     * Listeners are not supported, and both calls always throw UnsupportedOperationException.
     */
    @Override
    public final void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }
}
