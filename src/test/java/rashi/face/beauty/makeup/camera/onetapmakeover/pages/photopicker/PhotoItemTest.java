package rashi.face.beauty.makeup.camera.onetapmakeover.pages.photopicker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;

@RunWith(RobolectricTestRunner.class)
public class PhotoItemTest {

    @Test
    public void aPickedPhotoLoadsItsThumbnailByTheMediaImageId() {
        PhotoItem item = new PhotoItem(new MediaRecord(42L, 7L, 3L, 640, 480, 0), new EditRecord(7L, "/photos/a.jpg"));
        assertEquals("the thumbnail task and the stable id read the image id", 42L, item.getImageId());
        assertEquals(42L, item.getId());
        assertEquals(7L, item.getFileId());
    }
}
