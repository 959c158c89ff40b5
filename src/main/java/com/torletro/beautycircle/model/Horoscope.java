/*
 * Holds one horoscope post summary with its engagement counters, and can be cached. The cache id
 * joins the class name and the id, for example "Horoscope_7". toCache packs the string form
 * together with lastModified.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Cache;
import com.renvivel.model.Model;

import java.util.Date;

public class Horoscope extends Model implements Cache.Cacheable {
    public Long id;

    public Long lookDownloadCount;

    public Long circleInCount;

    public Long commentCount;

    public Long likeCount;

    public String title;

    public Uri imageUrl;

    public Long videoViewCount;

    public String locale;

    public Date lastModified;

    public Long postId;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns the id as the timestamp, not lastModified.
     */
    @Override
    public Long getTimestamp() {
        return id;
    }

    @Override
    public String getCacheId() {
        return getClass().getSimpleName() + "_" + id;
    }

    @Override
    public Cache toCache() {
        Cache cache = new Cache();
        cache.id = getCacheId();
        cache.type = getClass().getName();
        cache.lastModified = lastModified;
        cache.data = toString();
        return cache;
    }
}
