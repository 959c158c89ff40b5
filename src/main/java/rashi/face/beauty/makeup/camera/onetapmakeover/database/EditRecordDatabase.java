package rashi.face.beauty.makeup.camera.onetapmakeover.database;

import android.database.Cursor;
import android.provider.MediaStore;

/**
 * The files of the library's photos, by file id: where an edit reads a photo from.
 */
public class EditRecordDatabase {
    private final PhotoDatabase photos;

    public EditRecordDatabase(PhotoDatabase photos) {
        this.photos = photos;
    }

    /** The file's record, or null when the library has no such file. */
    public EditRecord getRecord(long fileId) {
        try (Cursor cursor = photos.queryImage(fileId, MediaStore.Images.Media.DATA)) {
            return cursor != null && cursor.moveToFirst() ? new EditRecord(fileId, cursor.getString(0)) : null;
        }
    }
}
