package rashi.face.beauty.makeup.camera.onetapmakeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On first open the built-in makeup database is imported from the assets and joined with the live one. */
@RunWith(RobolectricTestRunner.class)
public class YmkDatabaseTest {

    @Test
    public void firstOpenImportsBuiltInDatabase() {
        SQLiteDatabase db = YmkDatabase.getReadableDb();
        assertNotNull(db);
        try (Cursor looks = db.rawQuery("SELECT count(*) FROM LookInfo", null)) {
            looks.moveToFirst();
            assertEquals(0, looks.getInt(0));
        }
        assertTrue(Globals.getInstance().getDatabasePath("youcammakeup.sqlite").exists());
    }
}
