/*
 * Holds one product feature entry: title, description, type, image links, locale and a Metadata of
 * info, try and buy links with an optional Promotion banner and page. As Cache.Cacheable it turns
 * itself into a Cache record keyed by class name and id, carrying lastModified and its toString()
 * text as data.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Cache;
import com.renvivel.model.Model;

import java.util.Date;

public class ProductFeature extends Model implements Cache.Cacheable {

    public static class Promotion extends Model {
        public String promotionBanner;
        public String promotionPage;
    }

    public static class Metadata extends Model {
        public String infoLink;
        public String tryLink;
        public String buyLink;
        public Promotion promotion;
    }

    public Long id;
    public String productTitle;
    public String productDescription;
    public String productType;
    public String imgUrl;
    public String imgOriginal;
    public String locale;
    public Metadata metadata;
    public Date lastModified;

    @Override
    public Long getTimestamp() {
        return id;
    }

    @Override
    public String getCacheId() {
        // Example: id 42 gives ProductFeature_42, and a null id gives ProductFeature_null.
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
