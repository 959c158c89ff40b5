package rashi.face.beauty.makeup.camera.onetapmakeover.database;

/**
 * An album of the photo library: a folder of the device's images, with the number of its photos
 * and its newest photo as the cover. The sample album is not on the device until its images are
 * downloaded.
 */
public class AlbumEntry {
    private final long id;
    private final String name;
    private final int photoCount;
    private final long coverImageId;
    private final long coverFileId;
    private final String coverPath;
    private final long dateTaken;
    private final boolean sample;

    public AlbumEntry(long id, String name, int photoCount, long coverImageId, long coverFileId,
                      String coverPath, long dateTaken, boolean sample) {
        this.id = id;
        this.name = name;
        this.photoCount = photoCount;
        this.coverImageId = coverImageId;
        this.coverFileId = coverFileId;
        this.coverPath = coverPath;
        this.dateTaken = dateTaken;
        this.sample = sample;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getCoverImageId() {
        return coverImageId;
    }

    public long getCoverFileId() {
        return coverFileId;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public boolean isSample() {
        return sample;
    }
}
