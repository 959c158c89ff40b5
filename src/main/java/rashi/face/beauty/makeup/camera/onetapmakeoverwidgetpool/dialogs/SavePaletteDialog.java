/*
 * A dialog that cannot be cancelled and shows the save_palette_dialog layout with a fast fade
 * animation. It closes itself one second after onCreate.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.pf.common.utility.HangupFilters;

import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ui.dialogs.BaseDialog;

public class SavePaletteDialog extends BaseDialog {

    public SavePaletteDialog(Activity activity) {
        super(activity, R.layout.save_palette_dialog);

        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.WindowFadeInOutAnimationFast);
        }

        // Back and outside taps cannot close the dialog, so the timer below is the only way it
        // closes here.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int showDurationInSecond = 1;

        // Each onCreate schedules its own dismissal after 1000 ms. The dialog is dismissed only if
        // its activity passes the hang-up filter at that moment, and otherwise stays open.
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (HangupFilters.forActivity(getActivity()).pass()) {
                    dismiss();
                }
            }
        }, TimeUnit.SECONDS.toMillis(showDurationInSecond));
    }
}
