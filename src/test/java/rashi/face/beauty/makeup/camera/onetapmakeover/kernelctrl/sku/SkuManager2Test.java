/*
 * Checks how SkuManager2.matchesSubTypes filters SKUs by sub type. A SKU matches when its sub type
 * is among the query keys of any requested ItemSubType, and an empty request matches every SKU.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SkuManager2Test {

    /**
     * Builds a minimal SKU from JSON. The GUID and type are fixed, so the sub type is the only
     * thing that varies between cases.
     */
    private static SkuMetadata sku(String subType) throws Exception {
        return new SkuMetadata(new JSONObject().put("skuGUID", "g").put("type", "eye_lashes").put("subType", subType), "DOWNLOAD");
    }

    @Test
    public void subTypeFilterMatchesQueryKeys() throws Exception {
        // A SKU without a sub type is a mascara SKU ("" is one of MASCARA's query keys).
        assertTrue(SkuManager2.matchesSubTypes(sku(""), Collections.singletonList(ItemSubType.MASCARA)));
        // An empty sub type is not among EYELASHES' keys, so the SKU is rejected.
        assertFalse(SkuManager2.matchesSubTypes(sku(""), Collections.singletonList(ItemSubType.EYELASHES)));
        // One matching entry in the list is enough.
        assertTrue(SkuManager2.matchesSubTypes(sku("eyelashes"), Arrays.asList(ItemSubType.MASCARA, ItemSubType.EYELASHES)));
        // An empty filter places no limit.
        assertTrue(SkuManager2.matchesSubTypes(sku("eyelashes"), Collections.<ItemSubType>emptyList()));
    }
}
