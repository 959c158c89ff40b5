// Stand-in for SnappyDB (com.snappydb:snappydb-lib, a key/value store on a native LevelDB that
// cannot load on the JVM): the store's calls that the app makes.
package com.snappydb;

public interface DB {

    /**
     * Stores the object under the key, serialized with Kryo.
     */
    void put(String key, Object value) throws SnappydbException;

    void putLong(String key, long value) throws SnappydbException;

    /**
     * Reads back an object stored with put; a missing key fails.
     */
    <T> T getObject(String key, Class<T> className) throws SnappydbException;

    /**
     * A missing key fails.
     */
    long getLong(String key) throws SnappydbException;

    /**
     * The keys that start with the prefix, in key order.
     */
    String[] findKeys(String prefix) throws SnappydbException;

    void del(String key) throws SnappydbException;
}
