package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;

import rashi.face.beauty.makeup.camera.onetapmakeover.Meri_Add_Wali_Class;
import ui.dialogs.BaseDialog;

/**
 * A dialog whose buttons show an interstitial ad once they have closed it (the click listeners
 * reach the ad helper through meraAD).
 */
abstract class AdDialog extends BaseDialog {
    Meri_Add_Wali_Class meraAD;

    AdDialog(Activity activity, @LayoutRes int contentLayoutId) {
        super(activity, contentLayoutId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meraAD = new Meri_Add_Wali_Class(getContext());
    }
}
