package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.albumpage;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.AlbumEntry;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryItem;

/**
 * One album of the library picker: the album's id is its stable id in the list, and its cover
 * photo (the key) gives the thumbnail.
 */
public class AlbumItem extends LibraryItem {
    final long albumId;
    final String albumName;
    private final AlbumEntry album;

    public AlbumItem(AlbumEntry album) {
        super(album.getCoverFileId(), album.getCoverImageId());
        this.album = album;
        this.albumId = album.getId();
        this.albumName = album.getName();
    }

    @Override
    public long getId() {
        return albumId;
    }

    /** The image id of the cover photo, the one whose thumbnail the album shows. */
    public long getKey() {
        return getImageId();
    }

    public String getName() {
        return albumName;
    }

    public int getPhotoCount() {
        return album.getPhotoCount();
    }

    public boolean isSample() {
        return album.isSample();
    }

    public AlbumEntry getAlbumEntry() {
        return album;
    }
}
