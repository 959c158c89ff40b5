/*
 * Groups the models for brand events, their recipients, stores and buzz items. BrandEvent and
 * BeautyBuzzInfo can be cached: each builds a cache id from its runtime class name and id, and
 * packs its string form into a Cache record. BrandEventInfo inherits that behaviour from
 * BrandEvent. Metadata, ReceiveTemplate and AddressInfo are parsed on demand from JSON string
 * fields through Model.fromJson.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Cache;
import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.Date;

public class Event {
    public static class BrandEvent extends Model implements Cache.Cacheable {
        public static final String SelectUser = "SelectUser";
        public static final String LimitProdNum = "LimitProdNum";
        public Long id;
        public Long brandId;
        public String locale;
        public Uri imageUrl;
        public Date startTime;
        public Date endTime;
        public String metadata;
        public String eventType;
        public String serviceType;
        public Integer quantity;
        public String eventLink;
        public Integer priority;
        public Date lastModified;
        public String userStatus;
        public Integer joinNum;

        /**
         * Codes returned by getEventStatus. Expired is also the answer when any of the three dates
         * is missing.
         */
        public static int EVENT_UPCOMING = 0;
        public static int EVENT_ONGOING = 1;
        public static int EVENT_EXPIRED = -1;

        @Override
        public Long getId() {
            return id;
        }

        /**
         * The timestamp is the numeric id, not a time value.
         */
        @Override
        public Long getTimestamp() {
            return id;
        }

        /**
         * Parses the raw metadata string again on every call; the result is not stored.
         */
        public Metadata parseMetadata() {
            return Metadata.fromJson(Metadata.class, metadata);
        }

        /**
         * Checks start first, then end, both with strict less-than. With start 10:00 and end
         * 12:00, a current time of 9:00 is upcoming. Exactly 10:00 or 11:00 is ongoing. Exactly
         * 12:00 or later is expired.
         */
        public int getEventStatus(Date currentTime) {
            int eventStatus = EVENT_EXPIRED;
            if (currentTime != null && startTime != null && endTime != null) {
                if (currentTime.compareTo(startTime) < 0)
                    eventStatus = EVENT_UPCOMING;
                else if(currentTime.compareTo(endTime) < 0)
                    eventStatus = EVENT_ONGOING;
            }
            return eventStatus;
        }

        /**
         * Uses the runtime class, so a BrandEventInfo with id 42 gets "BrandEventInfo_42" rather
         * than "BrandEvent_42".
         */
        @Override
        public String getCacheId() {
            return getClass().getSimpleName() + "_" + id;
        }

        /**
         * The cache entry takes its lastModified from this model's field, which may be null, and
         * its data from this model's string form.
         */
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

    public static class Metadata extends Model {
        public Long postId;
    }

    public static class ReceiveUserInfo extends Model {
        public Long id;
        public String name;
        public Uri imageUrl;
        public String receiveType;
        public String mail;
        public String prodName;
        public String organizerName;
        public Uri organizerLogo;
        public String title;
        public String address;
        public String phone;
        public String displayName;
        public Uri avatarUrl;
        public String userStatus;
        public String birthDay;
        public String serviceType;
        public Date lastModified;
        public String receiveTemplate;

        /**
         * Turns the receiveTemplate string into a ReceiveTemplate; the method below parses address
         * into an AddressInfo the same way.
         */
        public ReceiveTemplate parseReceiveTemplate() {
            return Model.fromJson(ReceiveTemplate.class, receiveTemplate);
        }

        public AddressInfo parseAddressInfo() {
            return Model.fromJson(AddressInfo.class, address);
        }
    }

    public static class ReceiveTemplate extends Model {
        public String footer;
        public String message;
        public String ending;

    }

    public static class CityStoreInfo extends Model {
        public String city;
        public ArrayList<StoreInfo> stores;
    }

    public static class StoreInfo extends Model {
        public String name;
        public String address;

    }

    /**
     * Extending StoreInfo means a parsed address carries name and address as well as location and
     * userAddress.
     */
    public static class AddressInfo extends StoreInfo {
        public String location;
        public String userAddress;

    }

    /**
     * Detailed event view that inherits the ids, dates, status logic and caching of BrandEvent, so
     * its cache id carries its own class name.
     */
    public static class BrandEventInfo extends BrandEvent{
        public ArrayList<CityStoreInfo> stores;
        public Uri organizerLogo;
        public String organizerName;
        public String description;
        public String socialName;
        public String receiveType;
        public String applyType;
        public String applyDesc;
        public String prodName;
        public String prodDescription;
        public String tryLook;
        public String title;
        public String comment;
        public String prodAttribute;
        public String prodDetail;
        public String socialLink;
        public String socialIntroLink;
        public String receiveTemplate;
        public Uri pipedaLink;
        public Boolean isFollowed;
    }

    public static class ProdAttribute extends  Model {
        public Uri thumbnailUrl;
        public Uri productLink;
    }

    /**
     * Cached like BrandEvent, but its cache entry is stamped with the time toCache runs rather
     * than with a stored lastModified.
     */
    public static class BeautyBuzzInfo extends Model implements Cache.Cacheable{
        public Long id;
        public String locale;
        public Uri imgUrl;
        public String description;
        public String metadata;
        public Uri redirectUrl;

        @Override
        public Long getTimestamp() {
            return id;
        }

        @Override
        public String getCacheId() {
            return getClass().getSimpleName() + "_" + id;
        }

        public Metadata parseMetadata() {
            return Metadata.fromJson(Metadata.class, metadata);
        }

        @Override
        public Cache toCache() {
            Cache cache = new Cache();
            cache.id = getCacheId();
            cache.type = getClass().getName();
            cache.lastModified = new Date(System.currentTimeMillis());
            cache.data = toString();
            return cache;
        }
    }
}
