package rashi.face.beauty.makeup.camera.onetapmakeover.database;

import android.graphics.Point;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

/**
 * A photo of the library: its image id, the file that holds it, its album, its stored size and
 * the rotation it is shown with.
 */
public class MediaRecord {
    private final long id;
    private final long fileId;
    private final long albumId;
    private final int width;
    private final int height;
    private final int degrees;

    public MediaRecord(long id, long fileId, long albumId, int width, int height, int degrees) {
        this.id = id;
        this.fileId = fileId;
        this.albumId = albumId;
        this.width = width;
        this.height = height;
        this.degrees = degrees;
    }

    public long getId() {
        return id;
    }

    public long getFileId() {
        return fileId;
    }

    public long getAlbumId() {
        return albumId;
    }

    /** Width of the stored pixels. */
    public int getWidth() {
        return width;
    }

    /** Height of the stored pixels. */
    public int getHeight() {
        return height;
    }

    public UIImageOrientation getOrientation() {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return UIImageOrientation.ImageRotate90;
            case 180:
                return UIImageOrientation.ImageRotate180;
            case 270:
                return UIImageOrientation.ImageRotate270;
            default:
                return UIImageOrientation.ImageRotate0;
        }
    }

    /** The size as the photo is shown, turned by its rotation. */
    public Point getImageSize() {
        return degrees % 180 != 0 ? new Point(height, width) : new Point(width, height);
    }

    /** The size of the stored pixels, before the rotation. */
    public Point getOriginalSize() {
        return new Point(width, height);
    }
}
