/*
 * Checks the database Contract against a real SQLite schema. Before each test every table's create
 * command and index commands run in an in-memory database, the way the app creates its own. One
 * test writes rows built by the model classes and reads them back through the Contract's
 * projections; the other queries every listed table with its projection, since SQLite rejects a
 * query naming a column the table lacks.
 */
package com.pf.ymk.template;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.EventTemplateRow;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetItem;

@RunWith(RobolectricTestRunner.class)
public class ContractTest {
    /**
     * A fresh database per test, so rows from one test never reach another.
     */
    private SQLiteDatabase db;

    @Before
    public void createSchema() {
        // A null path gives an in-memory database that disappears when closed.
        db = SQLiteDatabase.create(null);
        // as the Live database creates its schema
        for (Contract.DatabaseTable table : Contract.DatabaseTable.values()) {
            // The table must exist before its index commands run.
            db.execSQL(table.createTableCommand);
            for (String indexCommand : table.createIndexCommand) {
                db.execSQL(indexCommand);
            }
        }
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void rowsWrittenByTheModelsReadBackThroughTheProjections() {
        // insertOrThrow makes a rejected row fail the test at once instead of returning -1.
        db.insertOrThrow("SkuSetItem", null, new SkuSetItem(new SkuSetItem.SkuSetItemBuilder("set1").setSkuGuid("sku1").setItemGuid("item1").setMetadata("{}")).toContentValues());
        db.insertOrThrow("EventTemplate", null, new EventTemplateRow("event1", "tmpl1").toContentValues());

        try (Cursor c = db.query("SkuSetItem", Contract.SkuSetItemFields.getFields(), "SkuSetId=?", new String[]{"set1"}, null, null, null)) {
            // If no row matched, moveToFirst is false and the getString below throws, failing the
            // test.
            c.moveToFirst();
            assertEquals("item1", c.getString(c.getColumnIndex("ItemGuid")));
        }
        try (Cursor c = db.query("EventTemplate", Contract.EventTemplate.getAllColumns(), "EventId=?", new String[]{"event1"}, null, null, null)) {
            c.moveToFirst();
            // The template GUID written by EventTemplateRow comes back under the TemplateGUID
            // column.
            assertEquals("tmpl1", c.getString(c.getColumnIndex("TemplateGUID")));
        }
    }

    @Test
    public void everyProjectionNamesColumnsOfItsTable() {
        // Parallel to projections: entry i of each array must name the same table, so both lists
        // change together.
        String[][] queries = {
                {"PaletteInfo"}, {"SkuCache"}, {"SkuUpdateCache"}, {"SkuSet"}, {"SkuSetItem"},
                {"SkuSetSupportedPattern"}, {"EventTemplate"}, {"ContestCache"}, {"MakeupCollection"},
                {"MakeupCollectionSubItem"}};
        String[][] projections = {
                Contract.Palette.projection(), Contract.SkuCacheTable.getColumns(),
                Contract.SkuUpdateCacheTable.getColumns(), Contract.SkuSetFields.getFields(),
                Contract.SkuSetItemFields.getFields(), Contract.SkuSetSupportedPatternFields.getFields(),
                Contract.EventTemplate.getAllColumns(), Contract.ContestCache.getColumns(),
                Contract.MakeupCollection.columns(), Contract.MakeupCollectionSubItem.columns()};
        for (int i = 0; i < queries.length; i++) {
            // a column missing from the table makes the query throw
            db.query(queries[i][0], projections[i], null, null, null, null, null).close();
        }
    }
}
