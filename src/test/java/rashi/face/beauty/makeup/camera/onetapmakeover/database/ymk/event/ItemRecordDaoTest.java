/*
 * Exercises the item-record, makeup-item and colour DAOs, each test on its own in-memory SQLite
 * database, so no rows pass between tests and the DAOs build their own tables. A downloaded look's
 * record is expected to lead back to its stored metadata and to be gone after deletion by palette
 * id. A template item's string id should become its record's metadata id, and colours should come
 * back per set in insertion order.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.color.ColorInfoDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.unzipped.UnzippedTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuConfig;

@RunWith(RobolectricTestRunner.class)
public class ItemRecordDaoTest {

    @Test
    public void aDownloadedLookLeadsBackToItsMetadata() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        MakeupItemMetadata metadata = new MakeupItemMetadata(new JSONObject("{\"id\":42,\"guid\":\"look-1\",\"name\":\"Rose\"}"));
        // Stored under its own id, which the record below carries as its metadata id; that is the
        // link the result of getByGuid is followed back through.
        MakeupItemDao.insert(db, metadata.getItemId(), metadata);
        ItemRecordDao.insert(db, new ItemRecord(metadata.getItemType(), metadata.getItemGuid(), metadata.getItemId(),
                1000L, new UnzippedTemplate(new File("/tmp/look-1"), 0), CategoryType.values()[0], metadata.getName(),
                metadata.getDescription(), false, SkuConfig.Defaults.get(), ""));

        ItemRecord record = ItemRecordDao.getByGuid(db, "look-1");
        assertEquals("Rose", MakeupItemDao.getById(db, record.getMetadataId()).getName());
        assertEquals(new File("/tmp/look-1"), record.getFolder());
        assertEquals(CategoryType.values()[0], record.getCategoryType());

        // "other" matches no record, and deleting by it alongside "look-1" is expected not to
        // fail.
        ItemRecordDao.deleteByPaletteIds(db, Arrays.asList("look-1", "other"));
        assertNull(ItemRecordDao.getByGuid(db, "look-1"));
    }

    @Test
    public void aTemplateItemIsRecordedUnderItsIdAsMetadataId() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        ItemRecordDao.insert(db, new File("/tmp/t"), new TemplateItem(new JSONObject(
                "{\"id\":\"17\",\"guid\":\"tpl\",\"type\":\"makeup\",\"downloadUrl\":\"https://assets.example/t.zip\"}")));
        // The id arrives as the string "17" and comes back as the long 17.
        assertEquals(17L, ItemRecordDao.getByGuid(db, "tpl").getMetadataId());
    }

    @Test
    public void colorsComeBackPerSetInStoredOrderAndGoWithTheirSet() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // Called first on the empty database so the ColorInfo table exists before the raw inserts
        // below write into it.
        ColorInfoDao.findColors(db, "none");
        db.execSQL("INSERT INTO ColorInfo (Set_GUID, Color, Intensity) VALUES (?, ?, ?)", new Object[]{"s1", "ff0000", "60"});
        db.execSQL("INSERT INTO ColorInfo (Set_GUID, Color, Intensity) VALUES (?, ?, ?)", new Object[]{"s2", "00ff00", "10"});
        // Inserted after s2's row, so s1 holds ff0000 and then 0000ff at 80, the order findColors
        // is expected to keep.
        db.execSQL("INSERT INTO ColorInfo (Set_GUID, Color, Intensity) VALUES (?, ?, ?)", new Object[]{"s1", "0000ff", "80"});

        assertEquals("ff0000", ColorInfoDao.findColors(db, "s1").get(0).getColor());
        assertEquals("80", ColorInfoDao.findColors(db, "s1").get(1).getIntensity());
        ColorInfoDao.deleteBySetIds(db, Arrays.asList("s1"));
        assertEquals(0, ColorInfoDao.findColors(db, "s1").size());
        assertEquals(1, ColorInfoDao.findColors(db, "s2").size());
    }
}
