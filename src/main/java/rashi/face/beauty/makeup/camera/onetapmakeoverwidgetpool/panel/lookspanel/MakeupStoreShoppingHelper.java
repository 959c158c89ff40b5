/*
 * Keeps a process-wide map from SKU name to makeup store shopping link. fetchLinks fills it
 * asynchronously. The links come from a periodic cache when that cache is unexpired and non-empty,
 * and otherwise from a network request tied to the same cache. containsLink and getLink only read
 * the map, so they find nothing until a fetch has succeeded, and clearLinks empties both the map
 * and the periodic cache.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel;

import com.pf.common.utility.Log;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public enum MakeupStoreShoppingHelper {
    /**
     * With no constants, the enum cannot be instantiated and serves only as a holder for its
     * static members.
     */
    ;//helper object

    private static final String TAG = "MakeupStoreShoppingHelper";
    private static final Map<String, String> linkCache = new HashMap<>();

    public static void fetchLinks() {
        // On success the whole map is replaced. On error the old entries remain.
        requestLinks().subscribe(map -> {
            Log.d(TAG, "processMakeupStoreShoppingLinks: " + map);
            linkCache.clear();
            linkCache.putAll(map);
        }, e -> {
            Log.e(TAG, "processMakeupStoreShoppingLinks", e);
        });
    }

    public static void clearLinks() {
        PeriodicCache.MAKEUP_STORE_SHOPPING_LINK_STATUS.clearEntries();
        linkCache.clear();
    }

    public static boolean containsLink(String skuName) {
        return linkCache.containsKey(skuName);
    }

    public static String getLink(String skuName) {
        return linkCache.get(skuName);
    }

    // Uses the cached links when still valid, otherwise requests them again
    private static Single<Map<String, String>> requestLinks() {

        if (!PeriodicCache.MAKEUP_STORE_SHOPPING_LINK_STATUS.isExpired()) { //is cache valid
            Map<String, String> map;
            JSONObject jobject = PeriodicCache.MAKEUP_STORE_SHOPPING_LINK_STATUS.getJsonObject();
            if (jobject != null) {
                map = ShoppingLinkResponse.parseShoppingLinks(jobject);
            } else {
                map = Collections.emptyMap();
            }

            // An unexpired cache that has no JSON, or whose JSON parses to an empty map, falls
            // through to the network request below.
            if (!map.isEmpty()) {
                return Single.just(map);
            }
        }

        //request
        MakeupApi.FetchLookList response
                = new MakeupApi.FetchLookList(PeriodicCache.MAKEUP_STORE_SHOPPING_LINK_STATUS);
        return response.toObservable().map(
                new Function<ShoppingLinkResponse, Map<String, String>>() {

                    @Override
                    public Map<String, String> apply(ShoppingLinkResponse e) throws Exception {
                        return e.getShoppingLinks();
                    }

                });


    }

}
