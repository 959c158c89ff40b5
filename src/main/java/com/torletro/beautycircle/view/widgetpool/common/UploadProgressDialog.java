/*
 * Upload progress dialog with no title and a transparent window background, showing a message, a
 * progress bar and a cancel button from its layout. Back presses and outside touches do not close
 * it, so it goes away only through dismiss or the cancel button, and the button acts only once a
 * cancel listener is set. Each setter skips the update when its view is missing.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.beautycircle.R;

import android.support.annotation.UiThread;

public class UploadProgressDialog extends Dialog {
    private TextView messageView = null;
    private TextView cancelButton = null;
    private ProgressBar progressBar = null;
    private DialogInterface.OnClickListener cancelListener = null;

    public UploadProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.color.bc_color_transparent);
        }
        setContentView(R.layout.bc_dialog_upload);
        messageView = (TextView)findViewById(R.id.bc_upload_dialog_message);
        cancelButton = (TextView)findViewById(R.id.bc_upload_dialog_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, tapping cancel does nothing; otherwise the dialog is
                // dismissed before the listener runs, which receives this dialog and which 0.
                if (cancelListener != null) {
                    UploadProgressDialog.this.dismiss();
                    cancelListener.onClick(UploadProgressDialog.this, 0);
                }
            }
        });
        progressBar = (ProgressBar)findViewById(R.id.bc_upload_dialog_progressbar);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Left empty so the back key neither cancels nor closes the dialog.
     */
    @Override
    public void onBackPressed() {
        //Nothing
    }

    public void setMessage(String message) {
        // A null message leaves the current text unchanged.
        if (message != null && messageView != null) {
            messageView.setText(message);
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    @UiThread
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public int getProgress() {
        // Reports 0 when there is no progress bar.
        return progressBar != null ? progressBar.getProgress() : 0;
    }

    public void setCancelListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    public boolean isIndeterminate() {
        return progressBar != null && progressBar.isIndeterminate();
    }

    public void hideCancelButton() {
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }
    }
}
