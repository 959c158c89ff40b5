package rashi.face.beauty.makeup.camera.onetapmakeovercamera.sharephoto;

import android.content.DialogInterface;

/**
 * The OK button of the dialog that ShareSaveCallback shows when saving failed: it closes the dialog. The
 * caller was already told that the save was aborted.
 */
class ShareSaveErrorOkListener implements DialogInterface.OnClickListener {
    final ShareSaveCallback callback;

    ShareSaveErrorOkListener(ShareSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
