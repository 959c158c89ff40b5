package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import ui.dialogs.BaseDialog;

/**
 * The skin care camera's first-visit intro: how to hold the face for the analysis, until the
 * get-start button is tapped.
 */
public class SkinCareTutorialDialog extends BaseDialog {

    public SkinCareTutorialDialog(Activity activity) {
        super(activity, R.layout.dialog_skin_care_tutorial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.skinCareGetStartBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
