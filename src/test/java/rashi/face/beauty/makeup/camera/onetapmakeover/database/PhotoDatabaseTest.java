/*
 * Checks the photo table's album and image lookups against Media, a content provider registered
 * under the media store's authority before each test that serves three fixed image rows. The tests
 * expect albums grouped by bucket with each bucket's newest image as cover, and images found both
 * by id and by path. A found record's file id should lead to its path in the schedule table, and
 * misses should give null or -1.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;

@RunWith(RobolectricTestRunner.class)
public class PhotoDatabaseTest {

    /** The device's images as the media store holds them: one row per image. */
    public static final class Media extends ContentProvider {
        /**
         * Each ROWS entry holds its values in this order, so a column's index here is also its
         * index in a row; query uses that both to filter and to project.
         */
        static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION};
        /**
         * Images 1 and 3 share bucket 10, "Camera", taken at 100 and 200, so image 3 is its
         * newest; image 2 is alone in bucket 20 and is the newest of all at 300, and image 3 alone
         * is rotated.
         */
        static final Object[][] ROWS = {
                {1L, 10L, "Camera", "/dcim/1.jpg", 100L, 400, 300, 0},
                {2L, 20L, "Screenshots", "/pics/2.png", 300L, 100, 200, 0},
                {3L, 10L, "Camera", "/dcim/3.jpg", 200L, 4000, 3000, 90}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Copied because the fixed-size list from Arrays.asList throws on removeIf as soon as
            // a row has to be removed.
            List<Object[]> rows = new ArrayList<>(Arrays.asList(ROWS));
            if (selection != null) {
                // Only a selection of the form "column=?" with one argument is understood:
                // stripping "=?" leaves the column name, so BUCKET_ID, for example, gives index 1.
                int col = Arrays.asList(COLUMNS).indexOf(selection.replace("=?", ""));
                // Values are compared as text because the argument is a string: "10" keeps rows 1
                // and 3, whose 10L prints as "10".
                rows.removeIf(r -> !String.valueOf(r[col]).equals(args[0]));
            }
            // The text of the sort order is never read: any non-null order sorts by date taken,
            // index 4, newest first, which gives rows 2, 3, 1.
            if (sortOrder != null) {
                rows.sort((a, b) -> Long.compare((Long) b[4], (Long) a[4]));
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] r : rows) {
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    out[i] = r[Arrays.asList(COLUMNS).indexOf(projection[i])];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void albumsGroupTheDevicePhotosByFolderWithTheNewestAsCover() {
        List<AlbumEntry> albums = DatabaseHub.getPhotoTable().getAlbums(true);

        assertEquals(2, albums.size());
        assertEquals("Screenshots", albums.get(0).getName());
        AlbumEntry camera = albums.get(1);
        assertEquals(10L, camera.getId());
        assertEquals(2, camera.getPhotoCount());
        // Camera's id is its bucket id, it counts images 1 and 3, and its cover is image 3, taken
        // at 200 against 100.
        assertEquals(3L, camera.getCoverImageId());
        assertEquals("Camera", DatabaseHub.getPhotoTable().getAlbums(false).get(0).getName());
        // Within bucket 10 the ids are expected newest first: 3, taken at 200, before 1, taken at
        // 100.
        assertArrayEquals(new long[]{3L, 1L}, DatabaseHub.getPhotoTable().getImageIds(10L));
    }

    @Test
    public void aPhotoIsFoundByIdAndByPathAndOpensFromItsFile() {
        PhotoDatabase photos = DatabaseHub.getPhotoTable();
        MediaRecord record = photos.getMediaRecord(3L);

        assertEquals(10L, record.getAlbumId());
        assertEquals(UIImageOrientation.ImageRotate90, record.getOrientation());
        // The 90-degree rotation is expected to swap the sides for the image size, while the
        // original size keeps the stored width of 4000.
        assertEquals(3000, record.getImageSize().x);
        assertEquals(4000, record.getOriginalSize().x);
        assertEquals("/dcim/3.jpg", DatabaseHub.getScheduleTable().getRecord(record.getFileId()).getFilePath());
        assertEquals(2L, photos.getIdByPath("/pics/2.png"));
        assertNull(photos.getMediaRecord(99L));
        assertEquals(-1L, photos.getIdByPath("/none.jpg"));
    }
}
