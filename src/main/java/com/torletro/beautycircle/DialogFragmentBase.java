/*
 * A base dialog fragment that picks its frame style in onCreate, before the dialog is built. The
 * dialog it builds reports dismissal to an optional callback and recolours the status bar each
 * time content is set.
 */
package com.torletro.beautycircle;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.StatusBar;

import java.util.Objects;

public class DialogFragmentBase extends DialogFragment {
    protected DismissCallback dismissCallback;
    private boolean fullScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyStyle();
    }

    /**
     * Subclasses can override this method. It runs from onCreate, so the chosen theme is already
     * in place when onCreateDialog reads getTheme.
     */
    protected void applyStyle() {
        if (fullScreen)
            setStyle(STYLE_NO_TITLE, R.style.BcFullScreenDialogFragment);
        else
            setStyle(STYLE_NO_FRAME, R.style.BcNonFullScreenDialogFragment);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // requireNonNull throws if the fragment is not attached to an activity.
        return new Dialog(Objects.requireNonNull(getActivity()), getTheme()) {
            @Override
            public void dismiss() {
                // The callback runs after the platform dismissal, and only when one has been
                // assigned.
                super.dismiss();
                if (dismissCallback != null) {
                    dismissCallback.onDismiss();
                }
            }

            @Override
            public void setContentView(View view) {
                super.setContentView(view);
                applyStatusBarColor();
            }

            @Override
            public void setContentView(int layoutResID) {
                super.setContentView(layoutResID);
                applyStatusBarColor();
            }

            @Override
            public void setContentView(View view, ViewGroup.LayoutParams params) {
                super.setContentView(view, params);
                applyStatusBarColor();
            }

            // Each setContentView overload calls this after setting content, so the colour is
            // applied whichever overload a subclass uses.
            private void applyStatusBarColor() {
                StatusBar.setStatusBarColor(getWindow(), R.color.pfcommon_status_bar);
            }
        };
    }

    public interface DismissCallback {
        void onDismiss();
    }
}
