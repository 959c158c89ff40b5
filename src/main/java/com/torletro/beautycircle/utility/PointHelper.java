package com.torletro.beautycircle.utility;

import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the point actions the user did, under each action's code name: the ids of what each was
 * done on (a post, the day, 0 for none). A pending action (a share the app was told of but has
 * not yet counted) is kept apart until the action is recorded without pending.
 */
public final class PointHelper {
    public static final PointHelper INSTANCE = new PointHelper();

    private static final String TAG = "PointHelper";

    private final Map<String, List<Long>> pointCache = new ConcurrentHashMap<>();
    private final Map<String, List<Long>> pendingCache = new ConcurrentHashMap<>();

    private PointHelper() {
    }

    /** The recorded actions: code name to the ids they were done on. */
    public Map<String, List<Long>> getPointCache() {
        return pointCache;
    }

    /**
     * Records that the user did the action on actionId. pending keeps it apart until the action is
     * recorded again without pending, which counts the pending ones with it.
     */
    public synchronized void recordPointAction(PointActionSetting action, long actionId, boolean pending) {
        String codeName = action.getCodeName();
        Log.d(TAG, "[recordPointAction] " + codeName + " " + actionId + (pending ? " pending" : ""));
        if (pending) {
            idsOf(pendingCache, codeName).add(actionId);
            return;
        }
        List<Long> ids = idsOf(pointCache, codeName);
        List<Long> waiting = pendingCache.remove(codeName);
        if (waiting != null) {
            ids.addAll(waiting);
        }
        ids.add(actionId);
    }

    private static List<Long> idsOf(Map<String, List<Long>> cache, String codeName) {
        List<Long> ids = cache.get(codeName);
        if (ids == null) {
            ids = new ArrayList<>();
            cache.put(codeName, ids);
        }
        return ids;
    }
}
