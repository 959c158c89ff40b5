/*
 * Click handler that dismisses the given dialog and then calls ADD_Chalao on its meraAD field,
 * reached by viewing the dialog as an AdDialog.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    final RateUsDialog dialog;

    DismissClickListener(RateUsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        ((AdDialog) (Object) dialog).meraAD.ADD_Chalao();
    }
}
