package rashi.face.beauty.makeup.camera.onetapmakeovercamera.sharephoto;

import android.content.DialogInterface;

/**
 * The OK button of the dialog that SaveCallback shows when saving failed: it closes the dialog. The
 * caller was already told that the save was aborted.
 */
class SaveErrorOkListener implements DialogInterface.OnClickListener {
    final SaveCallback callback;

    SaveErrorOkListener(SaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
