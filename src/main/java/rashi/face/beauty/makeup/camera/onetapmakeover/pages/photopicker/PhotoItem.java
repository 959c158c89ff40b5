package rashi.face.beauty.makeup.camera.onetapmakeover.pages.photopicker;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage.EmptyPhotoItem;

final class PhotoItem extends EmptyPhotoItem {

    final MediaRecord photoEntry;
    final EditRecord photoDetail;

    PhotoItem( MediaRecord photosEntry,
              EditRecord photoDetail){
        // The file id comes from the edit record and the image id (the thumbnail's, and the
        // item's stable id) from the media record. Both must be non-null, which the loader
        // guarantees by skipping any id missing either one.
        super(photoDetail.getFileId(), photosEntry.getId());
        this.photoEntry = photosEntry;
        this.photoDetail = photoDetail;
    }
}
