/*
 * Checks the DAOs that cache service data, each test on a fresh in-memory SQLite database. Makeup
 * items are keyed by id, and a second insert replaces the first. Categories come back by the
 * position they were inserted at, not by insertion order, and makeup categories keep an updated
 * flag and a version through update. Beauty films are keyed by two values and removed per
 * category, and each getter is expected to give null, or an empty list, where nothing is stored.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilm;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilmMetadataDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryMetadataDao;

@RunWith(RobolectricTestRunner.class)
public class ItemCacheDaoTest {

    @Test
    public void makeupItemsAreCachedByIdAndReplaced() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        MakeupItemDao.insert(db, 7L, new MakeupItemMetadata(new JSONObject("{\"id\":7,\"guid\":\"g7\",\"name\":\"old\"}")));
        // Same id 7 again: the second insert replaces the first, so the name read back is "new".
        MakeupItemDao.insert(db, 7L, new MakeupItemMetadata(new JSONObject("{\"id\":7,\"guid\":\"g7\",\"name\":\"new\"}")));

        assertEquals("new", MakeupItemDao.getById(db, 7L).getName());
        assertNull(MakeupItemDao.getById(db, 8L));
        MakeupItemDao.deleteAll(db);
        assertNull(MakeupItemDao.getById(db, 7L));
    }

    @Test
    public void categoriesComeBackInTheirListOrderWithTheServiceFields() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // New is inserted at position 2 before Hot at position 1, yet getAll is expected to list
        // Hot first, so the order follows the position.
        CategoryMetadataDao.insert(db, 2, new CategoryItem(new JSONObject("{\"categoryId\":20004,\"name\":\"New\",\"longName\":\"New Makeups\"}")));
        CategoryMetadataDao.insert(db, 1, new CategoryItem(new JSONObject(
                "{\"categoryId\":20003,\"name\":\"Hot\",\"longName\":\"Hot Makeups\",\"coverImgURL\":\"https://assets.example/hot.jpg\"}")));

        List<CategoryItem> items = CategoryMetadataDao.getAll(db);
        assertEquals(20003L, items.get(0).getId());
        // The title comes from longName, not from name.
        assertEquals("Hot Makeups", items.get(0).getTitle());
        assertEquals("https://assets.example/hot.jpg", items.get(0).getCoverUri().toString());
        assertEquals(20004L, items.get(1).getId());
        CategoryMetadataDao.deleteAll(db);
        assertTrue(CategoryMetadataDao.getAll(db).isEmpty());
    }

    @Test
    public void makeupCategoriesKeepWhetherTheirVersionChanged() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        MakeupCategoryDao.insert(db, 5L, new MakeupCategory(new JSONObject("{\"categoryId\":5,\"name\":\"Lips\",\"version\":1}")));
        // A category that has just been inserted is not marked updated.
        assertFalse(MakeupCategoryDao.get(db, 5L).isUpdated());

        MakeupCategory newer = new MakeupCategory(new JSONObject("{\"categoryId\":5,\"name\":\"Lips\",\"version\":2}"));
        newer.setUpdated(true);
        // update writes both the new version, 2, and the updated flag set on the object.
        MakeupCategoryDao.update(db, newer);

        assertEquals(2L, MakeupCategoryDao.get(db, 5L).getVersion());
        assertTrue(MakeupCategoryDao.get(db, 5L).isUpdated());
        assertNull(MakeupCategoryDao.get(db, 6L));
    }

    @Test
    public void beautyFilmsAreKeptPerCategoryAtTheirListPosition() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // Both films share the first value, 41, and differ in the second, 3 and 4, which is the
        // value deleteByCategory takes; the second film has no link.
        BeautyFilmMetadataDao.insert(db, 41, 3L, new BeautyFilm(new JSONObject("{\"filmId\":100,\"link\":\"https://films.example/100\"}")));
        BeautyFilmMetadataDao.insert(db, 41, 4L, new BeautyFilm(new JSONObject("{\"filmId\":200}")));

        assertEquals(100L, BeautyFilmMetadataDao.get(db, 41, 3L).getId());
        assertEquals("https://films.example/100", BeautyFilmMetadataDao.get(db, 41, 3L).getLinkUri().toString());
        BeautyFilmMetadataDao.deleteByCategory(db, 3L);
        // Deleting category 3 leaves the film under category 4 in place.
        assertNull(BeautyFilmMetadataDao.get(db, 41, 3L));
        assertEquals(200L, BeautyFilmMetadataDao.get(db, 41, 4L).getId());
    }
}
