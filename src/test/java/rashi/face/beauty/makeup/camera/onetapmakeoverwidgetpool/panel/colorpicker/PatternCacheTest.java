/*
 * Checks that the PatternCache singleton keeps the first pattern stored for a SKU set id, ignores
 * later stores under that id, and returns null for an id never stored.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;

@RunWith(RobolectricTestRunner.class)
public class PatternCacheTest {

    @Test
    public void firstPatternStoredForASkuSetIsKept() {
        // The singleton is not cleared afterwards, so its entries outlive this test.
        PatternCache cache = PatternCache.getInstance();
        cache.store(new SkuSetSupportedPattern.SkuSetSupportedPatternBuilder("set-a").setPatternGuid("p1").build());
        cache.store(new SkuSetSupportedPattern.SkuSetSupportedPatternBuilder("set-a").setPatternGuid("p2").build());

        assertEquals("p1", cache.get("set-a").getPatternGuid());
        assertNull(cache.get("set-b"));
    }
}
