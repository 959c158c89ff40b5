/*
 * A modal dialog, created through its nested Builder, that offers two actions: close it, or open
 * the coin balance screen with source "profile". Touching outside the dialog does not dismiss it.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.torletro.beautycircle.R;

import ui.dialogs.BaseDialog;

public class LimitedConvertDialog extends BaseDialog {

    public static class Builder {

        /**
         * The Activity is kept beyond the constructor because the coin button needs it to start
         * the next screen.
         */
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public LimitedConvertDialog build() {
            return new LimitedConvertDialog(this);
        }

        public LimitedConvertDialog buildAndShow() {
            LimitedConvertDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    private final Activity activity;

    private LimitedConvertDialog(Builder builder) {
        super(builder.activity, R.layout.bc_dialog_limited_convert, 0);
        this.activity = builder.activity;
        // Disables normal cancellation, so only the close button, the coin button and the back-key
        // handler in onKeyUp dismiss the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.btn_see_coins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coin balance screen is started before dismiss(), with the fixed source tag
                // "profile".
                LiveIntentUtils.openCoinBalance(activity, "profile");
                dismiss();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up and dismisses only while showing; the event is still passed to
        // the superclass afterwards.
        if (KeyEvent.KEYCODE_BACK == keyCode && isShowing()) {
            dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }
}
