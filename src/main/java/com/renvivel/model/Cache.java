/*
 * Defines a cache record: an id, a type name, a modification time and serialized data. Cacheable
 * objects produce such a record, and CacheList packs a list of ids and a total size into one.
 */
package com.renvivel.model;

import java.util.ArrayList;
import java.util.Date;

public class Cache extends Model {
    public String id;
    public String type;
    public Date lastModified;
    public String data;

    public interface Cacheable {
        String getCacheId();
        Cache toCache();
    }

    public static class CacheList extends Model implements Cacheable {
        private String cacheId;

        public ArrayList<String> idList;
        public long totalSize;

        public void setIdSuffix(String idSuffix) {
            // For example, the suffix top gives CacheList_top. Until this runs, the cache id is
            // null.
            cacheId = CacheList.class.getSimpleName() + '_' + idSuffix;
        }

        @Override
        public String getCacheId() {
            return cacheId;
        }

        @Override
        public Cache toCache() {
            Cache cache = new Cache();
            cache.id = getCacheId();
            cache.lastModified = new Date(System.currentTimeMillis());
            cache.type = CacheList.class.getName();
            // data is the Model JSON of the public fields only, so the private cacheId is not part
            // of it.
            cache.data = toString();
            return cache;
        }
    }
}
