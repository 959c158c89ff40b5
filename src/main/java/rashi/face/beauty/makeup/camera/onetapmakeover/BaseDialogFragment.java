package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The app's dialog fragments: a dismiss listener can be set, which hears each dismissal after the
 * fragment has handled it.
 */
public class BaseDialogFragment extends DialogFragment {
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWindowStyle();
    }

    /** Sets the fragment's style (setStyle) before its dialog is made; by default it is kept. */
    protected void applyWindowStyle() {
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
