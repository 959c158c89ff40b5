/*
 * Shows a dialog offering video backup that neither outside touches nor normal cancel can close.
 * It is made only through its Builder, whose show method builds and displays it in one step.
 * "Later" just dismisses it, "Yes" first records the choice with
 * CloudAlbumService.saveBackupType(true, true), and the back key dismisses it through onKeyUp.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.service.CloudAlbumService;

import ui.dialogs.BaseDialog;

public final class PromoteVideoBackupDialog extends BaseDialog {

    private PromoteVideoBackupDialog(Builder builder) {
        super(builder.activity, R.layout.bc_dialog_promote_video_backup, 0);
        // Cancel is turned off, so the back key closes the dialog only because onKeyUp dismisses
        // it directly.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.findViewById(R.id.btn_later).
                setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        this.findViewById(R.id.btn_yes).
                setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudAlbumService.saveBackupType(true, true);
                dismiss();
            }
        });
    }

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public PromoteVideoBackupDialog build() {
            return new PromoteVideoBackupDialog(this);
        }

        public PromoteVideoBackupDialog show() {
            PromoteVideoBackupDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The isShowing check means a back-key release reaching a dialog that is already closed
        // does not dismiss it again.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }
}
