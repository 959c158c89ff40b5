package rashi.face.beauty.makeup.camera.onetapmakeover;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecordDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.PhotoDatabase;

/**
 * Where the app's tables are reached: the photo library and the files its photos are edited from.
 */
public final class DatabaseHub {
    /** The limit of a query that reads one row. */
    public static final String valueOne = "1";

    private static final class Holder {
        static final PhotoDatabase PHOTOS = new PhotoDatabase(Globals.getInstance().getContentResolver());
        static final EditRecordDatabase EDIT_RECORDS = new EditRecordDatabase(PHOTOS);
    }

    private DatabaseHub() {
    }

    public static PhotoDatabase getPhotoTable() {
        return Holder.PHOTOS;
    }

    public static EditRecordDatabase getScheduleTable() {
        return Holder.EDIT_RECORDS;
    }
}
