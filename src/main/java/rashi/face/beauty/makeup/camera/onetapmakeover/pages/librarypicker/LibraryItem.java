package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker;

import rashi.face.beauty.makeup.camera.onetapmakeover.pages.libraryview.ItemViewTag;

/**
 * One photo of the library picker: its file id (-1 when unknown), its image id, which is also its
 * stable id in the lists, and the load state of its thumbnail.
 */
public class LibraryItem {
    private final long fileId;
    private final long imageId;
    private ItemViewTag.ItemState state = ItemViewTag.ItemState.Init;

    public LibraryItem(long fileId, long imageId) {
        this.fileId = fileId;
        this.imageId = imageId;
    }

    public long getId() {
        return imageId;
    }

    public long getImageId() {
        return imageId;
    }

    public long getFileId() {
        return fileId;
    }

    public ItemViewTag.ItemState getState() {
        return state;
    }

    public void setState(ItemViewTag.ItemState state) {
        this.state = state;
    }
}
