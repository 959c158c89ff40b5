package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.torletro.beautycircle.utility.GdprUtils;

import java.util.List;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.DatabaseHub;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.MediaRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.LibraryViewFragment;

/**
 * Picker used for external intents (a photo shared to the app is picked at once). It edits in EditViewActivityForIntent and passes
 * EXTRA_FINISH_ALL_ACTIVITIES as false.
 */
public final class LibraryPickerActivityForIntent extends LibraryPickerActivity {

    @Override
    protected LibraryPickerActivity.State createState() {
        return new LibraryPickerActivity.State("editViewForIntent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GdprUtils.showIfNeeded(this);
        // A photo shared with the intent is picked at once.
        final long imageId = savedInstanceState == null ? handedPhotoId(getIntent()) : -1L;
        final MediaRecord record = imageId >= 0 ? DatabaseHub.getPhotoTable().getMediaRecord(imageId) : null;
        if (record != null) {
            StatusManager.getInstance().setImageId(imageId, LibraryViewFragment.sessionUuid);
            onPhotoPicked(record.getAlbumId());
        }
    }

    /**
     * The library id of the photo that the intent hands in (its data, else its shared stream): a
     * media store item or a file of the library; -1 for none.
     */
    static long handedPhotoId(Intent intent) {
        final Uri photo = intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (photo == null) {
            return -1L;
        }
        if (ContentResolver.SCHEME_FILE.equals(photo.getScheme())) {
            return DatabaseHub.getPhotoTable().getIdByPath(photo.getPath());
        }
        try {
            return MediaStore.AUTHORITY.equals(photo.getAuthority()) ? ContentUris.parseId(photo) : -1L;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    @Override
    protected void clearSession() {
        // Resets globals, the source path and the selected image ids together, so no earlier
        // selection carries into this session.
        Globals.reset();
        Globals.getInstance().setSourcePath(null);
        StatusManager.getInstance().setImageIds((List) null, (UUID) null);
    }

    @Override
    protected Class<?> getEditViewActivityClass() {
        return EditViewActivityForIntent.class;
    }

    @Override
    protected void prepareEditIntent(Intent intent) {
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", false);
    }

    @Override
    protected void clearSelection() {
        // Only the source path is cleared. Status image ids are kept.
        Globals.getInstance().setSourcePath(null);
    }

}
