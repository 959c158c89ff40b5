package rashi.face.beauty.makeup.camera.onetapmakeover.database;

import android.net.Uri;

import java.io.File;

/**
 * The file of a library photo that an edit opens and exports from: its file id and path.
 */
public class EditRecord {
    private final long fileId;
    private final String filePath;

    public EditRecord(long fileId, String filePath) {
        this.fileId = fileId;
        this.filePath = filePath;
    }

    public long getFileId() {
        return fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public Uri getUri() {
        return Uri.fromFile(new File(filePath));
    }
}
