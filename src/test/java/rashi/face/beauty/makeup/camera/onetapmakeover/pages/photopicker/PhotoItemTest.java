package rashi.face.beauty.makeup.camera.onetapmakeover.pages.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.EditRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.DevicePhotos;

@RunWith(RobolectricTestRunner.class)
public class PhotoItemTest {

    @Test
    public void aPickedPhotoLoadsItsThumbnailByTheMediaImageId() {
        PhotoItem item = new PhotoItem(new MediaRecord(42L, 7L, 3L, 640, 480, 0), new EditRecord(7L, "/photos/a.jpg"));
        assertEquals("the thumbnail task and the stable id read the image id", 42L, item.getImageId());
        assertEquals(42L, item.getId());
        assertEquals(7L, item.getFileId());
    }

    /** As the color picker's add-photo button opens it: an album, a photo of it, OK gives the photo back. */
    @Test
    public void thePhotoPickedInAnAlbumComesBackOnAccept() throws Exception {
        DevicePhotos.install();
        BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class).setup().get();
        PhotoPickerDialog dialog = new PhotoPickerDialog(activity, true);
        List<PhotoPickerDialog.PhotoSelection> picked = new ArrayList<>();
        dialog.setCallback(picked::addAll);
        dialog.show();
        RecyclerView albums = dialog.findViewById(R.id.albumRecyclerView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(albums));
        ((ViewGroup) albums.getChildAt(0)).getChildAt(0).performClick();
        RecyclerView photos = dialog.findViewById(R.id.photoRecyclerView);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(photos));
        ((ViewGroup) photos.getChildAt(0)).getChildAt(0).performClick();
        dialog.findViewById(R.id.acceptButton).performClick();

        assertEquals(1, picked.size());
        assertEquals(DevicePhotos.PHOTO_ID, picked.get(0).photo.getId());
        assertFalse(dialog.isShowing());
    }
}
