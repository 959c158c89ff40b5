package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * Asks for a line of text in a dialog with the soft keyboard.
 */
public class SoftInputUtils {

    /** Hears the text typed in once the dialog is confirmed. */
    public interface InputCallback {
        void onResult(String result);
    }

    /** Shows an input dialog holding text; OK hands the (trimmed) text typed to the callback. */
    public static void showInputDialog(Activity activity, String text, final InputCallback callback) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(text);
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(activity)
                .setView(input)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
