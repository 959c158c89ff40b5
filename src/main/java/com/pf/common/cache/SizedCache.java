package com.pf.common.cache;

import android.util.LruCache;

import com.pf.common.utility.Log;

/**
 * A least-recently-used cache bounded by the total size of its values, in kilobytes as
 * {@link #sizeOf} gives them. The tag names the cache in the log.
 */
public abstract class SizedCache<K, V> extends LruCache<K, V> {

    private final String tag;

    protected SizedCache(int sizeLimitKb, String tag) {
        super(sizeLimitKb);
        this.tag = tag;
    }

    @Override
    protected abstract int sizeOf(K key, V value);

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        if (evicted) {
            Log.v(tag, "evicted " + key + ", " + size() + "/" + maxSize() + " KB in use");
        }
    }
}
