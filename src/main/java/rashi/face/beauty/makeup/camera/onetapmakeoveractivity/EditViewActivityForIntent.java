package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;

/**
 * The editor for a photo another app hands in (LibraryPickerActivityForIntent's session
 * "editViewForIntent", or a photo another app asks to edit): the same editor under its own name, so
 * leaving it goes back to that app.
 */
public class EditViewActivityForIntent extends EditViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final long imageId = LibraryPickerActivityForIntent.handedPhotoId(getIntent());
        if (imageId >= 0) {
            StatusManager.getInstance().setImageId(imageId, LibraryViewFragment.sessionUuid);
        }
        super.onCreate(savedInstanceState);
    }
}
