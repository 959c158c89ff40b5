/*
 * Shows the manual-adjust help layout as a dialog that closes on a tap anywhere, because onCreate
 * attaches a dismiss click listener to the whole content view.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ui.dialogs.BaseDialog;

public class ManualAdjustInfoDialog extends BaseDialog {

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ManualAdjustInfoDialog.this.dismiss();
        }
    };

    public ManualAdjustInfoDialog(Activity activity) {
        super(activity, R.layout.manual_adjust_info_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContentView().setOnClickListener(closeClickListener);
    }
}
