/*
 * Circle type model plus a paged, cached loader for the list of circle types. getCircleTypes
 * serves a page from a cache keyed by offset and limit. On a miss it queues one task per caller,
 * and only the first caller for that page starts the network call; its reply fills the cache and
 * then runs every queued task. fetchAllCircleTypes walks pages of 30 until it gets a short page or
 * reaches the reported total, and merges them into one result that findByDefaultType searches. An
 * account change clears the cache, and the listener for that is added on the first cache miss.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;
import android.util.Pair;

import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CircleType extends Model {
    public final static String NONE = "NONE";
    public final static String R_ON = "R_ON";
    public final static String W_ON = "W_ON";
    public final static String WR_ON = "WR_ON";
    /**
     * id The identification of circle type.
     */
    public Long id = null;
    public Date lastModified = null;
    public String circleTypeName = null;
    public Uri iconUrl = null;
    public Uri imgUrl = null;

    public String gAttr;
    public String defaultType = null;

    /**
     * Read outside any lock and written from the network callback, hence a concurrent map. Failed
     * fetches are never stored, so they are retried on the next request.
     */
    private static final Map<Pair<Integer, Integer>, NetworkCommon.PageResult<CircleType>> circleTypesCache = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor. Holds, per (offset, limit), the callers that wait on that page's
     * network call in flight.
     */
    private final static Map<Pair<Integer, Integer>, ArrayList<PromisedTask<?, ?, NetworkCommon.PageResult<CircleType>>>> pendingRequests = new HashMap<>();
    /**
     * Read and set only under the pendingRequests lock, so the account listener is added just
     * once.
     */
    private static boolean listenerRegistered = false;
    /**
     * Clears the cached pages only; requests already in flight still finish and store their reply.
     */
    private static AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo){
            circleTypesCache.clear();
        }
    };

    @Override
    public Long getId() {
        return this.id;
    }

    /**
     * Each page is awaited with get() before the next one is requested, so pages load one after
     * another inside this task.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<CircleType>> fetchAllCircleTypes() {
        return (new PromisedTask<Void, Void, NetworkCommon.PageResult<CircleType>>() {
            @Override
            protected NetworkCommon.PageResult<CircleType> run(Void aVoid) {
                NetworkCommon.PageResult<CircleType> r = null;
                try {
                    int offset = 0;
                    final int limit = 30;
                    NetworkCommon.PageResult<CircleType> result = CircleType.getCircleTypes(0, limit).get();
                    while (result != null && result.results != null) {
                        if (r == null ) {
                            r = result;
                        } else {
                            r.results.addAll(result.results);
                            r.totalSize = result.totalSize;
                        }
                        // Stops on a short page or once the merged count reaches the total. For
                        // example, with a total of 65, pages of 30, 30 and 5 end on the short
                        // third page; with a total of 60, the loop stops after the second page
                        // without a third call.
                        if ((result.results.size() < limit) || (r.results.size() >= Defaults.orZero(r.totalSize))) {
                            return r;
                        }
                        offset += limit;
                        result = CircleType.getCircleTypes(offset, limit).get();
                    }
                    // A page that failed (null) after the first would leave a partial list.
                    if (result == null) {
                        r = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception while waiting on a page also yields a null result.
                    r = null;
                }
                return r;
            }
        }).execute(null);
    }

    /**
     * The key pairs offset and limit, so the same offset with a different limit is a separate
     * cache entry and a separate request.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<CircleType>> getCircleTypes(final Integer offset, final Integer limit) {
        final Pair<Integer, Integer> key = new Pair<>(offset, limit);
        // On a hit the caller gets a task that is already executing and returns the cached page.
        if (!circleTypesCache.isEmpty() && circleTypesCache.containsKey(key)) {
            return (new PromisedTask<Void, Void, NetworkCommon.PageResult<CircleType>>() {
                @Override
                protected NetworkCommon.PageResult<CircleType> run(Void aVoid) {
                    return circleTypesCache.get(key);
                }
            }).execute(null);
        }

        // One lock covers listener registration, queue growth and the callback's drain, so a
        // caller can't join a queue after it has been run and removed.
        synchronized (pendingRequests) {
            if (!listenerRegistered) {
                listenerRegistered = true;
                AccountManager.addAccountListener(accountListener);
            }
            // Reads the cache only when executed, which happens after the reply: it yields the
            // fetched page, or null if the fetch failed.
            PromisedTask<?, ?, NetworkCommon.PageResult<CircleType>> pt = new PromisedTask<Void, Void, NetworkCommon.PageResult<CircleType>>() {
                @Override
                protected NetworkCommon.PageResult<CircleType> run(Void aVoid) {
                    return circleTypesCache.get(key);
                }
            };
            if (!pendingRequests.containsKey(key)) {
                pendingRequests.put(key, new ArrayList<>());
            }
            pendingRequests.get(key).add(pt);
            // 1st request of a page triggers network access, others just wait for the result in the queue
            if (pendingRequests.get(key).size() == 1) {
                // For example, if two callers ask for offset 0 and limit 30 before the reply, the
                // queue grows to 1 and then 2, and only the first starts listCircleTypes. The
                // reply then runs both tasks and removes the key.
                NetworkCircle.listCircleTypes(offset, limit).then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object aVoid) {
                        handleResult((NetworkCommon.PageResult<CircleType>)aVoid);
                    }

                    protected void handleResult(NetworkCommon.PageResult<CircleType> result) {
                        // A null reply is not cached, so every queued task yields null and the
                        // next request tries the network again.
                        if (result != null) {
                            circleTypesCache.put(key, result);
                        }
                        // Runs every task queued for this page, then empties its queue so the next
                        // request starts a new network call.
                        synchronized (pendingRequests) {
                            for (PromisedTask task : pendingRequests.get(key)) {
                                task.execute(null);
                            }
                            pendingRequests.remove(key);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        super.onError(error);
                        // Error and cancellation both go through handleResult with null, so
                        // waiting callers are released rather than left pending.
                        handleResult((NetworkCommon.PageResult<CircleType>) null);
                    }

                    @Override
                    public void onCancelled() {
                        super.onCancelled();
                        handleResult((NetworkCommon.PageResult<CircleType>) null);
                    }
                });
            }
            // Returned before it has run; it completes when the network callback executes it.
            return pt;
        }
    }

    /**
     * Loads every page, then returns the first type whose defaultType equals the argument exactly,
     * or null if none does. When the list couldn't be loaded, it reports an error code through
     * onError and returns null.
     */
    public static PromisedTask<?, Void, CircleType> findByDefaultType(final String defaultType) {
        return fetchAllCircleTypes().then(new PromisedTask<NetworkCommon.PageResult<CircleType>, Void, CircleType>() {
            @Override
            protected CircleType run(NetworkCommon.PageResult<CircleType> result) {
                if (result == null || result.results == null) {
                    onError(-2147483645);
                    return null;
                }
                for (CircleType circle : result.results) {
                    // Null entries and types without a default type are skipped.
                    if (circle == null || circle.defaultType == null) {
                        continue;
                    }
                    if (circle.defaultType.equals(defaultType)) {
                        return circle;
                    }
                }
                return null;
            }
        });
    }
}
