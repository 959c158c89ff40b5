package rashi.face.beauty.makeup.camera.onetapmakeover.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The photo library: the device's images (the media store), grouped into albums by their folder.
 * An image's id is its media store id, which is also the id of its file.
 */
public class PhotoDatabase {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String NEWEST_FIRST = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC";
    private static final String[] ALBUM_COLUMNS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN};

    private final ContentResolver resolver;

    public PhotoDatabase(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Every album that holds photos, its newest photo as the cover; ordered by that photo, newest
     * first, or by name. The list may be added to.
     */
    public List<AlbumEntry> getAlbums(boolean newestFirst) {
        List<AlbumEntry> albums = new ArrayList<>(readAlbums(null, null).values());
        if (!newestFirst) {
            Collections.sort(albums, (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
        }
        return albums;
    }

    /** The album, or null when no photo is in it. */
    public AlbumEntry getAlbum(long albumId) {
        return readAlbums(MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{String.valueOf(albumId)}).get(albumId);
    }

    private Map<Long, AlbumEntry> readAlbums(String selection, String[] args) {
        Map<Long, Integer> counts = new LinkedHashMap<>();
        Map<Long, Cover> covers = new LinkedHashMap<>();
        try (Cursor cursor = resolver.query(IMAGES, ALBUM_COLUMNS, selection, args, NEWEST_FIRST)) {
            while (cursor != null && cursor.moveToNext()) {
                long albumId = cursor.getLong(1);
                Integer count = counts.get(albumId);
                counts.put(albumId, count == null ? 1 : count + 1);
                if (!covers.containsKey(albumId)) {
                    covers.put(albumId, new Cover(cursor.getLong(0), cursor.getString(2), cursor.getString(3), cursor.getLong(4)));
                }
            }
        }
        Map<Long, AlbumEntry> albums = new LinkedHashMap<>();
        for (Map.Entry<Long, Cover> e : covers.entrySet()) {
            Cover c = e.getValue();
            albums.put(e.getKey(), new AlbumEntry(e.getKey(), c.albumName, counts.get(e.getKey()), c.imageId, c.imageId, c.path, c.dateTaken, false));
        }
        return albums;
    }

    /** The ids of the album's photos, newest first. */
    public long[] getImageIds(long albumId) {
        try (Cursor cursor = resolver.query(IMAGES, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{String.valueOf(albumId)}, NEWEST_FIRST)) {
            if (cursor == null) {
                return new long[0];
            }
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
            return ids;
        }
    }

    /** The photo's record, or null when the library has no such photo. */
    public MediaRecord getMediaRecord(long imageId) {
        try (Cursor cursor = queryImage(imageId, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new MediaRecord(imageId, imageId, cursor.getLong(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
        }
    }

    /** The path of the photo's file, or null. */
    public String getImagePath(long imageId) {
        try (Cursor cursor = queryImage(imageId, MediaStore.Images.Media.DATA)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The album of the photo in the file, or null. */
    public Long getAlbumId(long fileId) {
        try (Cursor cursor = queryImage(fileId, MediaStore.Images.Media.BUCKET_ID)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }

    /** The id of the photo stored at the path, or -1. */
    public long getIdByPath(String path) {
        if (path == null) {
            return -1L;
        }
        try (Cursor cursor = resolver.query(IMAGES, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{path}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        }
    }

    Cursor queryImage(long imageId, String... columns) {
        return resolver.query(IMAGES, columns, MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(imageId)}, null);
    }

    private static final class Cover {
        final long imageId;
        final String albumName;
        final String path;
        final long dateTaken;

        Cover(long imageId, String albumName, String path, long dateTaken) {
            this.imageId = imageId;
            this.albumName = albumName;
            this.path = path;
            this.dateTaken = dateTaken;
        }
    }
}
