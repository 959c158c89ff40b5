/*
 * Builds and shows a non-cancellable alert about a failed entry into consultation mode. The caller
 * supplies the message, sets the two button listeners through chained setters, then calls show,
 * which reads them only at that moment.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.app.Activity;
import android.content.DialogInterface;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ui.dialogs.AlertDialog;

/**
 * Tells that entering consultation mode failed. It cannot be cancelled: Exit leaves the app,
 * Close only closes it; the caller decides what each does.
 */
public final class ConsultationErrorDialog {
    private final Activity activity;
    private final CharSequence message;
    private DialogInterface.OnClickListener exitListener;
    private DialogInterface.OnClickListener closeListener;

    public ConsultationErrorDialog(Activity activity, CharSequence message) {
        this.activity = activity;
        this.message = message;
    }

    /**
     * Takes effect only for dialogs shown after this call, since show reads the field then.
     */
    public ConsultationErrorDialog setExitListener(DialogInterface.OnClickListener listener) {
        exitListener = listener;
        return this;
    }

    public ConsultationErrorDialog setCloseListener(DialogInterface.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    public AlertDialog show() {
        // Exit goes on the negative button and Close on the positive one.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(R.string.consultation_error_exit, exitListener)
                .setPositiveButton(R.string.consultation_error_close, closeListener)
                .setCancelable(false)
                .create();
        dialog.show();
        // The returned dialog is already showing.
        return dialog;
    }
}
