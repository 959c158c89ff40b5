/*
 * Clears or reads the network cache, which is a shared preference store plus the cached status
 * response held by the JSON cache provider.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities;

import com.pf.common.utility.PreferencesWrapper;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.CacheProviders;

public final class NetworkCacheManager
{
    private final static PreferencesWrapper preferences = new PreferencesWrapper("YMK_Network_Cache_Preference");

    public static void clearCache()
    {
        // Wipes every entry in this preference store and commits the change.
        preferences.clearAndCommit();
    }

    public static ApiResponse getCacheStatus()
    {
        return CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.loadResult();
    }
    /** Drops the cached status, so that the next status request goes to the server. */
    public static void flushCacheStatus()
    {
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
    }
}
