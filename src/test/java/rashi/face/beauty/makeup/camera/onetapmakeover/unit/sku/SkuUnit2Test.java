/*
 * Builds SKUs from JSON and drives SkuUnit2 through its Builder. The tests check what selecting a
 * SKU chooses, which palettes match a colour count, and when the panel is locked. The palette
 * registered in PanelDataCenter and the subscribed id in IAPPreferences are shared state, so
 * tearDown removes and clears them after each test.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class SkuUnit2Test {

    @After
    public void tearDown() {
        PanelDataCenter.remove("shade-2");
        IAPPreferences.setSubscribedId("");
    }

    /** Choosing a SKU selects its first shade and shape, and a shade carries the colours registered for it. */
    @Test
    public void selectingSkuPicksItsShadesWithTheirColours() throws Exception {
        // The SKU lists two shade items and one shape sub-item, and the unit is expected to select
        // the first of each.
        SkuMetadata sku = new SkuMetadata(new JSONObject("{\"skuGUID\":\"sku-1\",\"type\":\"lipstick\","
                + "\"items\":[{\"itemGUID\":\"shade-1\"},{\"itemGUID\":\"shade-2\"}],"
                + "\"subItems\":[{\"subitemGUID\":\"shape-1\"}]}"), false, "test");
        YMKPrimitiveData.ColorDescriptor shade2 = new YMKPrimitiveData.ColorDescriptor("shade-2", "Rose", 0,
                YMKPrimitiveData.SourceType.SKU);
        shade2.setColors(Arrays.asList(new YMKPrimitiveData.ColorData(0xFFCC3366), new YMKPrimitiveData.ColorData(0xFF993355)));
        // Only shade-2 is registered with colours, and it has two of them.
        PanelDataCenter.registerPalette(BeautyMode.LIP_STICK, shade2);

        // A one-element array lets the listener lambda record the SKU it is given, because a
        // lambda can capture only effectively final locals.
        final SkuMetadata[] told = new SkuMetadata[1];
        SkuUnit2 unit = new SkuUnit2.Builder(this).setBeautyMode(BeautyMode.LIP_STICK)
                .setSeriesChangeListener((u, s, changed) -> told[0] = s).build();
        unit.setSelectedSku(sku);

        assertSame(sku, told[0]);
        assertEquals("shade-1", unit.getPalette().getPaletteGuid());
        assertEquals("shape-1", unit.getPattern().getPatternGuid());
        // Asking for two colours returns only shade-2, because shade-1 has no colours registered.
        List<SkuUnit2.Palette> twoColours = unit.getPalettes(2);
        assertEquals(1, twoColours.size());
        assertEquals("shade-2", twoColours.get(0).getGuid());
        assertEquals(0xFF993355, twoColours.get(0).getColors().get(1).getColor());
    }

    /** A luxury SKU keeps the panel locked until billing has recorded a subscription; other SKUs never lock it. */
    @Test
    public void luxurySkuLocksUntilSubscribed() throws Exception {
        SkuMetadata luxury = new SkuMetadata(new JSONObject("{\"skuGUID\":\"sku-lux\",\"type\":\"lipstick\",\"subType\":\"luxury\"}"), false, "test");
        SkuMetadata plain = new SkuMetadata(new JSONObject("{\"skuGUID\":\"sku-plain\",\"type\":\"lipstick\"}"), false, "test");
        SkuUnit2 unit = new SkuUnit2.Builder(this).setBeautyMode(BeautyMode.LIP_STICK).build();

        unit.setSelectedSku(plain);
        assertFalse(unit.isLocked());
        unit.setSelectedSku(luxury);
        assertTrue(unit.isLocked());
        // A non-empty subscribed id unlocks the luxury SKU that is already selected, with no need
        // to select it again.
        IAPPreferences.setSubscribedId("pro.subscription");
        assertFalse(unit.isLocked());
    }
}
