/*
 * Checks that each ModifiedDateCacheUtils constant keeps its own cached JSON response and
 * last-modified date, that both start empty, and that removeCacheKey clears both.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModifiedDateCacheUtilsTest {

    @Test
    public void aCachedResponseAndItsDateAreKeptPerTypeUntilRemoved() throws Exception {
        ModifiedDateCacheUtils cache = ModifiedDateCacheUtils.CUSTOMER_STATUS;
        assertNull("nothing cached yet", cache.getCachedJson());
        // A date that was never stored reads as 0.
        assertEquals(0L, cache.getLastModifiedDate());

        cache.setCachedJson(new JSONObject().put("customerId", 42));
        cache.setLastModifiedDate(1_700_000_000_000L);

        assertEquals(42, cache.getCachedJson().getInt("customerId"));
        assertEquals(1_700_000_000_000L, cache.getLastModifiedDate());
        // Data stored under CUSTOMER_STATUS cannot be seen through LUXURY_STATUS.
        assertNull("another type has its own cache", ModifiedDateCacheUtils.LUXURY_STATUS.getCachedJson());

        // One call removes both the JSON and the date, which return to null and 0.
        cache.removeCacheKey();
        assertNull(cache.getCachedJson());
        assertEquals(0L, cache.getLastModifiedDate());
    }
}
