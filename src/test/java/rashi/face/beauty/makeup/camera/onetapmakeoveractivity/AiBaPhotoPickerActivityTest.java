/*
 * Writes three small JPEGs into the aiba images folder under the download folder, opens
 * AiBaPhotoPickerActivity, and checks that only the two names ending in "s.jpg" are listed and
 * that tapping the first starts AiBaPhotoScanActivity with the path of the matching full-size
 * file.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

@RunWith(RobolectricTestRunner.class)
public class AiBaPhotoPickerActivityTest {

    /** The brand's sample photos (the "s.jpg" files of its promotion page) are listed; a tap scans the full-size one. */
    @Test
    public void aTappedSamplePhotoIsScanned() throws Exception {
        // File collapses the doubled slash, which is why the final assertion wraps both paths in
        // File before comparing them.
        File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page//assets/images/aiba/");
        folder.mkdirs();
        for (String name : new String[]{"a1s.jpg", "a2s.jpg", "a1.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        AiBaPhotoPickerActivity picker = Robolectric.buildActivity(AiBaPhotoPickerActivity.class).setup().get();
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);

        assertEquals(2, grid.getAdapter().getItemCount());
        // The click targets the grid's first attached child, so it relies on
        // DevicePhotos.showsRows having put rows on the grid.
        DevicePhotos.showsRows(grid);
        grid.getChildAt(0).performClick();

        Intent scan = shadowOf(picker).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(new File(folder, "a1.jpg").getPath(), new File(scan.getStringExtra("AI_BA_IMAGE_PATH")).getPath());
    }
}
