/*
 * Wraps another map and forwards the Map operations to it, with two exceptions: get fills a miss
 * with a value from the subclass's createValue, and getOrDefault falls back to the given default.
 * Lookups never write into the delegate. A key with no stored value therefore goes to createValue
 * again on every get, and only put and putAll add entries.
 */
package com.pf.common.utility;

import com.pf.common.base.Preconditions2;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class DefaultValueMap<K, V> implements Map<K, V>
{
    protected final Map<K, V> delegate;

    public DefaultValueMap(Map<K, V> delegate)
    {
        this.delegate = Preconditions2.checkNotNull(delegate);
    }

    /**
     * Returns the stored value, or the default when the map yields null, whether the key is absent
     * or mapped to null. The default goes through Preconditions2.checkNotNull only on that miss
     * path.
     */
    public static <K, V> V getWithDefault(Map<? super K, ? extends V> map, K key, V defaultValue)
    {
        V value = map.get(key);
        return value == null ? Preconditions2.checkNotNull(defaultValue) : value;
    }

    /**
     * A miss, or a key mapped to null, returns createValue(key) without storing it, so containsKey
     * still reports false afterwards.
     */
    public V getOrCompute(K key)
    {
        V value = delegate.get(key);
        return value == null ? createValue(key) : value;
    }

    protected abstract V createValue(K key);

    @Override
    public V getOrDefault(Object key, V defaultValue)
    {
        //noinspection unchecked
        return getWithDefault(delegate, (K) key, defaultValue);
    }

    /**
     * The cast is unchecked at run time, so a key of another type is passed on as it is.
     */
    @Override
    public V get(Object key)
    {
        //noinspection unchecked
        return getOrCompute((K) key);
    }

    @Override
    public void clear()
    {
        delegate.clear();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object object)
    {
        return delegate.containsValue(object);
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        return delegate.entrySet();
    }

    @Override
    public boolean isEmpty()
    {
        return delegate.isEmpty();
    }

    @Override
    public Set<K> keySet()
    {
        return delegate.keySet();
    }

    @Override
    public V put(K key, V value)
    {
        return delegate.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map)
    {
        delegate.putAll(map);
    }

    @Override
    public V remove(Object key)
    {
        return delegate.remove(key);
    }

    @Override
    public int size()
    {
        return delegate.size();
    }

    @Override
    public Collection<V> values()
    {
        return delegate.values();
    }

    @Override
    public boolean equals(Object object)
    {
        return delegate.equals(object);
    }

    @Override
    public int hashCode()
    {
        return delegate.hashCode();
    }
}
