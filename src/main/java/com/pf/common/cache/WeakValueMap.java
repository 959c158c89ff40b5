/*
 * Each value is held in a WeakValueEntry that remembers its key and is registered with one shared
 * ReferenceQueue. Once the garbage collector clears a value, its entry is queued, and the next
 * get, put or remove first drains the queue to drop those entries from the ConcurrentHashMap.
 * Callers get the referent back through References.referent, never the entry itself.
 */
package com.pf.common.cache;

import com.pf.common.utility.References;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Map-like structure with weak values. Entries whose values got cleared are purged on each access.
 */
public final class WeakValueMap<K, V> {

    private final ConcurrentMap<K, WeakValueEntry<K, V>> map = new ConcurrentHashMap<K, WeakValueEntry<K, V>>();
    private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

    public V get(K key) {
        purgeCleared();
        return References.referent(map.get(key));
    }

    public V put(K key, V value) {
        purgeCleared();
        return References.referent(map.put(key, new WeakValueEntry<K, V>(key, value, queue)));
    }

    public V remove(K key) {
        purgeCleared();
        return References.referent(map.remove(key));
    }

    private void purgeCleared() {
        while (true) {
            @SuppressWarnings("unchecked")
            WeakValueEntry<K, V> e = (WeakValueEntry<K, V>)queue.poll();
            if (e == null) {
                return;
            }
            // The two-argument remove deletes only if the key still maps to this same entry, so a
            // newer value put under the key after the old one was cleared is kept.
            map.remove(e.key, e);
        }
    }

    private static class WeakValueEntry<K, V> extends WeakReference<V> {

        final K key;

        WeakValueEntry(K key, V value, ReferenceQueue<? super V> queue) {
            super(value, queue);
            this.key = key;
        }
    }
}
