/*
 * Checks how records in the PatternPaletteInfo table tie pattern ids to palette ids, filtered by
 * source and matched by colour count. The table is made by the test itself in an in-memory
 * database.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;

import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PanelRecordStoreTest {

    @Test
    public void patternsAndPalettesAreLinkedThroughTheirRecords() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE PatternPaletteInfo (PatternGUID TEXT, PaletteGUID TEXT, PaletteColorIndex TEXT,"
                + " Source TEXT, ColorCount INTEGER, ColorIntensities TEXT, Radius TEXT, HiddenIntensity TEXT, extra TEXT)");
        // All params are strings; the second, "FF00FF", is what parseShimmerColor reads back below
        // as 0xFFFF00FF, with full alpha added.
        PatternRecord.MakeupParams glossy = new PatternRecord.MakeupParams("40", "FF00FF", "", "", "", "", "", "", "",
                "", "", "", "", "10,20");
        // p1 pairs with red only, two colours from a download; p2 pairs with red and with pink,
        // one colour each, custom.
        PanelRecordStore.insert(db, new PatternRecord("p1", "red", "DOWNLOAD", 2, "50,60", "", "", glossy));
        PanelRecordStore.insert(db, new PatternRecord("p2", "red", "CUSTOM", 1, "70", "", "", PatternRecord.EMPTY));
        PanelRecordStore.insert(db, new PatternRecord("p2", "pink", "CUSTOM", 1, "80", "", "", PatternRecord.EMPTY));

        // A null source takes every source, while CUSTOM keeps only p2.
        assertEquals(Arrays.asList("p1", "p2"), PanelRecordStore.getPatternGuids(db, "red", null));
        assertEquals(Collections.singletonList("p2"), PanelRecordStore.getPatternGuids(db, "red", YMKPrimitiveData.SourceType.CUSTOM));
        // p1's palettes are [red], and red's patterns are p1 and p2.
        assertEquals(Arrays.asList("p1", "p2"), PanelRecordStore.getPatternIds(db, PanelRecordStore.getPaletteIds(db, Collections.singletonList("p1"))));
        assertEquals("50,60", PanelRecordStore.getColorIntensities(db, "p1", "red"));
        assertEquals(0xFFFF00FF, PanelRecordStore.getParams(db, "p1", "red").parseShimmerColor());
        // There is no p1-pink record, so the shared EMPTY params come back.
        assertSame(PatternRecord.EMPTY, PanelRecordStore.getParams(db, "p1", "pink"));
        // The colour count must match: p1 with red has 2, so asking for 3 finds nothing.
        assertEquals("red", PanelRecordStore.findRecordId(db, "p1", 2));
        assertNull(PanelRecordStore.findRecordId(db, "p1", 3));

        PanelRecordStore.deleteByPaletteIds(db, Collections.singletonList("red"));
        assertEquals(Collections.singletonList("pink"), PanelRecordStore.getPaletteGuids(db, "p2", null));
    }
}
