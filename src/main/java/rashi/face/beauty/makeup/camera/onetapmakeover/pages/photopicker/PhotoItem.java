package rashi.face.beauty.makeup.camera.onetapmakeover.pages.photopicker;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photopage.EmptyPhotoItem;

final class PhotoItem extends EmptyPhotoItem {

    final MediaRecord photoEntry;
    final EditRecord photoDetail;

    PhotoItem( MediaRecord photosEntry,
              EditRecord photoDetail){
        // The id comes from the media record and the path from the edit record. Both must be
        // non-null, which the loader guarantees by skipping any id missing either one.
        super(photosEntry.getId(), photoDetail.getFilePath());
        this.photoEntry = photosEntry;
        this.photoDetail = photoDetail;
    }
}
