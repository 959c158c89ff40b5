package com.torletro.you.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.torletro.you.R;

/**
 * Helper for dialog features.
 * <p/>
 * Some predefined behaviors to reduce the repeating dialog features code block.
 */
public class DialogHelper {
    /**
     * Create the dialog builder, its specialty is apply the Holo light dialog theme to alert dialog.
     */
    public static AlertDialog.Builder createThemedBuilder(Context context) {
        // Wrapping the context makes the builder use the Holo light dialog theme, whatever theme
        // the caller's own context carries.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        return new AlertDialog.Builder(themedContext);
    }

    /**
     * Create a dialog with our base theme {@link R.style#UDialogBaseTheme} and filter the window title out.
     */
    public static Dialog createBaseDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.UDialogBaseTheme);

        // Hide the window title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The title is removed before the caller sets any content, because requestWindowFeature
        // must be called before that.
        return dialog;
    }
}
