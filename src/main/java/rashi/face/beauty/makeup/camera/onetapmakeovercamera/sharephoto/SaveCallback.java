/*
 * Completes the login path started by LoginClickListener. When the save future succeeds, it marks
 * the dialog saved, so later prompt taps skip the export, and then opens account login. When the
 * save fails, it shows an out-of-space alert only if the message names one of two codec errors,
 * and in every failure case it reports abort to the dialog's callback.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.sharephoto;

import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.pf.common.futures.DefaultFutureCallback;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;

import ui.dialogs.AlertDialog;

class SaveCallback extends DefaultFutureCallback<Exporter.ExportResult> {
    final LoginClickListener loginListener;

    SaveCallback(LoginClickListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onSuccess(Exporter.ExportResult result) {
        loginListener.dialog.saved = true;
        loginListener.dialog.openAccountLogin();
    }

    @Override
    public void onFailure(Throwable t) {
        // A null message is checked first. The match is a substring test against each error code's
        // string form, so the code may appear anywhere in the message. Any other failure aborts
        // without an alert.
        if (t.getMessage() != null && (t.getMessage().contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString()) || t.getMessage().contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
            showSaveErrorDialog(R.string.save_my_look_not_enough_space_warning);
        }
        // Runs on every failure, whether or not the alert was shown, so the caller always hears of
        // the abort.
        loginListener.dialog.callback.onAborted();
    }

    private void showSaveErrorDialog(int messageId) {
        new AlertDialog.StyledBuilder(loginListener.dialog.getActivity())
                .useNoTitleStyle()
                .setTitleRes(messageId)
                .setPositiveButton(R.string.dialog_Ok, new SaveErrorOkListener(this))
                .show();
    }
}
