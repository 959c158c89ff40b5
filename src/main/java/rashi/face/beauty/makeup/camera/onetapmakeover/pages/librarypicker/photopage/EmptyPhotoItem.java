/*
 * Library item that only stores an item id and a section id, plus two shared constants.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage;

import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryItem;

public class EmptyPhotoItem extends LibraryItem {

    /**
     * EMPTY_ITEM and NO_ITEM are two separate objects that hold the same -1 ids.
     */
    public static final EmptyPhotoItem EMPTY_ITEM = new EmptyPhotoItem(-1L, -1L);
    public static final EmptyPhotoItem NO_ITEM = new EmptyPhotoItem(-1L, -1L);

    public EmptyPhotoItem(long itemID, long sectionID) {
        super(itemID, sectionID);
    }
}
