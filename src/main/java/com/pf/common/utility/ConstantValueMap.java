/*
 * Wraps a map so that createValue supplies the same value, given at construction, for every key.
 */
package com.pf.common.utility;

import java.util.Map;

/**
 * Evaluates any key as a constant value.
 */
public class ConstantValueMap<K, V> extends DefaultValueMap<K, V> {

    private final V value;

    public ConstantValueMap(Map<K, V> wrapped, V value) {
        super(wrapped);
        this.value = value;
    }

    @Override
    protected V createValue(K key) {
        return value;
    }
}
