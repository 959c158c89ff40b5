package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.DialogInterface;

/**
 * Button handler for the unsupported deep link alert. It only closes the dialog.
 */
class LauncherFragment$27$2 implements DialogInterface.OnClickListener {
    final LauncherFragment$27 outer;


    LauncherFragment$27$2(LauncherFragment$27 fragment27) {
        this.outer = fragment27;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
