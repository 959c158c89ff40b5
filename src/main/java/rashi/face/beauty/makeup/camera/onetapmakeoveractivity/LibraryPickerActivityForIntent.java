package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.utility.GdprUtils;

import java.util.List;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;

/**
 * Picker used for external intents. It edits in EditViewActivityForIntent and passes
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
    }

    @Override
    protected void clearSession() {
        // Resets globals, the source path and the selected image ids together, so no earlier
        // selection carries into this session.
        Globals.reset();
        Globals.getInstance().setSourcePath((String) null);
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
        Globals.getInstance().setSourcePath((String) null);
    }

}
