package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.DialogInterface;

/**
 * The ibon print page (its downloaded copy) after a look was made in the camera. Whoever opens it hands a dismiss listener, told once
 * when the page closes, as for the camera's other after-capture pages.
 */
public class IbonWebViewActivity extends WebViewerExActivity {
    private static DialogInterface.OnDismissListener dismissListener;

    public static void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && dismissListener != null) {
            DialogInterface.OnDismissListener listener = dismissListener;
            dismissListener = null;
            listener.onDismiss(null);
        }
    }
}
