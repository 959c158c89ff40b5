/*
 * Shows a tutorial dialog that plays two animations from the acne animation download folder, with
 * a button that dismisses it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.AcneCameraCtrl;

import ui.dialogs.BaseDialog;

public class AcneTutorialDialog extends BaseDialog {
    private View getStartButton;
    private ImageView leftAnimation;
    private ImageView rightAnimation;
    /**
     * Built once, when the class loads, from the download folder plus the popup left and right
     * subpaths.
     */
    private static final String leftAnimationPath = DownloadFolderHelper.getAcneAnimationFolder() + "/popup/left";
    private static final String rightAnimationPath = DownloadFolderHelper.getAcneAnimationFolder() + "/popup/right";

    public AcneTutorialDialog(Activity activity) {
        super(activity, R.layout.dialog_acne_cam_tutorial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before playAnimation, which takes the ImageView fields that bindViews assigns.
        this.bindViews();
        AcneCameraCtrl.playAnimation(this.leftAnimation, leftAnimationPath, false, 250);
        AcneCameraCtrl.playAnimation(this.rightAnimation, rightAnimationPath, false, 250);
    }

    private void bindViews() {
        this.getStartButton = this.findViewById(R.id.acneGetStartBtn);
        this.getStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AcneTutorialDialog.this.dismiss();
            }
        });
        this.leftAnimation = (ImageView)this.findViewById(R.id.leftAnimation);
        this.rightAnimation = (ImageView)this.findViewById(R.id.rightAnimation);
    }
}
