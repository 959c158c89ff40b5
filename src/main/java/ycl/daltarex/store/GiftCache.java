/*
 * Caches gift items in a SnappyDB store, each under "GIFT_CACHE" plus its id, next to one
 * "GIFT_CACHE_TIME_OUT" timestamp. getGifts returns the cached list when it is non-empty and not
 * older than an hour. Otherwise fetchAllGifts pages through GiftNetwork on a 20-thread pool,
 * stores each gift that has an id, and completes the returned future. Every database access
 * synchronizes on the static database object. If opening the store failed, reads return null and
 * writes are skipped.
 */
package ycl.daltarex.store;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ycl.daltarex.model.Gift;
import ycl.daltarex.model.network.GiftNetwork;

public class GiftCache {

    private static final long CACHE_TTL_NANOS = TimeUnit.HOURS.toNanos(1);
    /**
     * One hour, 3,600,000 ms, compared against the stored write time.
     */
    private static final long CACHE_TTL_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(20);

    /**
     * Static, but assigned only in the private constructor. Static methods such as isCacheExpired
     * see null until getInstance has run the constructor once.
     */
    private static com.snappydb.DB database;
    private GiftCache() {
        try {
            database = new com.snappydb.SnappyDB.Builder(daltarex.DaltaRex.getAppContext())
                    .directory(daltarex.DaltaRex.getCacheDirectory("SimpleDb"))
                    .name("SimpleDb")
                    .build();
        } catch (SnappydbException e) {
            // On failure database stays null, which turns every cache read and write into a no-op.
            Log.wtf("SimpleDb", "SnappydbException", e);
        }
    }

    public static GiftCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * try to get gifts from cache, if not exist or expired,
     * get all gifts from internet and save
     * to cache.
     */
    public ListenableFuture<List<Gift.GiftItem>> getGifts() {
        List<Gift.GiftItem> gifts = getCachedGifts();
        // A null list (no database, read error or corrupt cache) or an empty one falls through to
        // a network fetch, as does an expired cache.
        if (gifts != null && !gifts.isEmpty()) {
            if (!isCacheExpired()) {
                return Futures.immediateFuture(gifts);
            }
        }
        return fetchAllGifts();
    }

    /**
     * try to get gift from cache, if not exist, start loading all gifts from internet.
     */
    public Gift.GiftItem getGift(long giftId) {
        if (database == null) {
            return null;
        }
        synchronized (database) {
            Gift.GiftItem giftItem;
            try {
                giftItem = database.getObject(
                        "GIFT_CACHE" + giftId,
                        Gift.GiftItem.class
                );
                // A miss starts a full background fetch but does not wait; this call still returns
                // null.
                if (giftItem == null) {
                    // a cache miss triggers pulling all gifts
                    fetchAllGifts();
                }
            } catch (SnappydbException e) {
                Log.d("SimpleDb", "", e);
                return null;
            }
            return giftItem;
        }
    }

    public List<Gift.GiftItem> getCachedGifts() {
        if (database == null) {
            return null;
        }
        synchronized (database) {
            try {
                List<Gift.GiftItem> gifts = new ArrayList<>();
                // The prefix match also returns the timestamp key, which is skipped below.
                String[] keys = database.findKeys("GIFT_CACHE");
                for (String key : keys) {
                    if (!key.startsWith("GIFT_CACHE")
                            || key.equals("GIFT_CACHE_TIME_OUT")) {
                        continue;
                    }
                    try {
                        // 10 is the length of "GIFT_CACHE", so "GIFT_CACHE42" yields index 10 and
                        // id 42.
                        int index = key.lastIndexOf("GIFT_CACHE") + 10;
                        long id = Long.valueOf(key.substring(index));
                        // Re-enters the same monitor, which Java allows. A missing item here also
                        // starts a background fetch through getGift.
                        Gift.GiftItem giftItem = getGift(id);
                        if (giftItem == null) {
                            throw new RuntimeException("gift cache corrupt");
                        }
                        gifts.add(giftItem);
                    } catch (Throwable error) {
                        // One unparseable key or missing item wipes every cache key and returns
                        // null, so getGifts falls back to the network.
                        clearCache();
                        return null;
                    }
                }
                // Returned in cost order as defined by compareCost, not in key order.
                Collections.sort(gifts, new Comparator<Gift.GiftItem>() {
                    @Override
                    public int compare(Gift.GiftItem o1, Gift.GiftItem o2) {
                        return o1.compareCost(o2);
                    }
                });
                Log.d("SimpleDb", "getGifts from cache !");
                return gifts;
            } catch (SnappydbException e) {
                Log.d("SimpleDb", "", e);
                return null;
            }
        }
    }

    private void cacheGift(long giftId, Gift.GiftItem giftItem) {
        if (database == null) {
            return;
        }
        synchronized (database) {
            try {
                database.put(
                        "GIFT_CACHE" + giftId,
                        giftItem
                );
                // Rewritten for every gift stored, so expiry counts from the last gift written by
                // a fetch.
                database.putLong(
                        "GIFT_CACHE_TIME_OUT",
                        Long.valueOf(System.currentTimeMillis())
                );
            } catch (SnappydbException e) {
                Log.d("SimpleDb", "", e);
            }
        }
    }

    private void clearCache() {
        if (database == null) {
            return;
        }
        synchronized (database) {
            try {
                String[] keys = database.findKeys("GIFT_CACHE");
                for (String key : keys) {
                    // Also deletes the timestamp key, because it shares the prefix.
                    if (key.startsWith("GIFT_CACHE")) {
                        database.del(key);
                    }
                }
            } catch (SnappydbException e) {
                Log.d("SimpleDb", "", e);
            }
        }
    }

    public ListenableFuture<List<Gift.GiftItem>> fetchAllGifts() {
        // Completed exactly once: with an exception in loadAllGifts on failure, or with the list
        // in onGiftsLoaded.
        final SettableFuture future = SettableFuture.create();
        new PromisedTask<Void, Void, List<Gift.GiftItem>>() {

            @Override
            protected List<Gift.GiftItem> run(Void uVoid) throws TaskError {
                return loadAllGifts(uVoid);
            }

            @Override
            protected void deliverResult(List<Gift.GiftItem> giftItems) {
                onGiftsLoaded(giftItems);
            }

            // Requests pages of 20 starting at the number already loaded, and stops at a page with
            // fewer than 20. For 45 gifts, the offsets are 0, 20 and 40. Any error stops paging,
            // fails the future and returns null so nothing is cached.
            protected List<Gift.GiftItem> loadAllGifts(Void uVoid) {
                final List<Gift.GiftItem> resultList = new ArrayList<>();
                try {
                    Gift.ListGiftResponse itemResponse;
                    do {
                        itemResponse = GiftNetwork.listGifts(resultList.size(), 20, true).get();
                        // A null results field throws here and is handled like a network error.
                        resultList.addAll(Objects.requireNonNull(itemResponse.results));
                    } while (itemResponse.results.size() >= 20);
                } catch (Throwable ignored) {
                    Toasts.showDebug("listAllGift get exception: " + ignored);
                    future.setException(ignored);
                    return null;
                }
                return resultList;
            }

            synchronized protected void onGiftsLoaded(List<Gift.GiftItem> gifts) {
                // Forwards to PromisedTask's own deliverResult before caching.
                super.deliverResult(gifts);
                if (gifts != null) {
                    for (Gift.GiftItem gift : gifts) {
                        // Gifts without an id are still returned to the caller but never stored,
                        // so getCachedGifts will not list them.
                        if (gift.id != null) {
                            cacheGift(gift.id, gift);
                        }
                    }
                    // The future completes only after every gift has been written. On failure
                    // gifts is null and the future has already failed.
                    future.set(gifts);
                }
            }
        }.executeOn(EXECUTOR, null);
        return future;
    }

    private static boolean isCacheExpired() {
        if (database == null) {
            // Returns false when there is no database; getCachedGifts then returns null, so
            // getGifts fetches anyway.
            return false;
        }
        synchronized (database) {
            try {
                long lastCacheTime = database.getLong(
                        "GIFT_CACHE_TIME_OUT"
                );
                // Older than one hour or later than now means expired, and a failed read of the
                // timestamp also counts as expired.
                long elapsed = System.currentTimeMillis() - lastCacheTime;
                return elapsed < 0 || elapsed > CACHE_TTL_MILLIS;
            } catch (SnappydbException e) {
                Log.d("SimpleDb", "", e);
                return true;
            }
        }
    }

    /**
     * The instance, and with it the database, is created on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final GiftCache INSTANCE = new GiftCache();
    }
}
