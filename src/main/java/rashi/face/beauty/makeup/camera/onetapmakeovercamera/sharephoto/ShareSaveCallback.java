/*
 * Ends the save-button flow. On success it dismisses the share dialog, calls ADD_Chalao on the
 * dialog's meraAD, and reports finished to the caller. On failure it shows an out-of-space alert
 * only when the message contains one of two codec error codes, and in every failure case it
 * reports abort. The alert's OK button is handled by ShareSaveErrorOkListener, which gets this
 * callback.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.sharephoto;

import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.pf.common.futures.DefaultFutureCallback;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;

import ui.dialogs.AlertDialog;

class ShareSaveCallback extends DefaultFutureCallback<Exporter.ExportResult> {
    final SaveClickListener saveListener;

    ShareSaveCallback(SaveClickListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public void onSuccess(Exporter.ExportResult result) {
        SharePhotoDialog dialog = saveListener.dialog;
        // Dismissal comes first, so the caller's onFinished runs with the dialog already closed.
        // The save future has already completed at this point.
        dialog.dismiss();

        dialog.meraAD.ADD_Chalao();

        saveListener.dialog.callback.onFinished();
    }

    @Override
    public void onFailure(Throwable t) {
        String message = t.getMessage();
        // A null message skips the alert. The codec codes are matched as substrings of the
        // message.
        if (message != null && (message.contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString()) || message.contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
            showSaveErrorDialog(R.string.save_my_look_not_enough_space_warning);
        }
        // Runs on every failure, with or without the alert, so the caller always learns the save
        // was aborted.
        saveListener.dialog.callback.onAborted();
    }

    private void showSaveErrorDialog(int messageId) {
        new AlertDialog.StyledBuilder(saveListener.dialog.getActivity())
                .useNoTitleStyle()
                .setTitleRes(messageId)
                .setPositiveButton(R.string.dialog_Ok, new ShareSaveErrorOkListener(this))
                .show();
    }
}
