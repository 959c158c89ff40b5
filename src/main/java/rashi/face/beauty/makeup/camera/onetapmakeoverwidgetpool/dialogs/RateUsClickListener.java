/*
 * Click handler for the rate button. It tries to open the store page, always sends a Rate event,
 * and marks the user as rated only if the store page opened. In either case it then dismisses the
 * dialog and calls ADD_Chalao on its meraAD field.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.view.View;

import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKRatingCardEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EventLogger;

final class RateUsClickListener implements View.OnClickListener {

    final RateUsDialog dialog;

    RateUsClickListener(RateUsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        final boolean tryOpenAppStore = EventLogger.openStorePage(dialog.getActivity());

        new YMKRatingCardEvent(YMKRatingCardEvent.Operation.Rate).send();

        // The rated flag is set only on success, so a failed store launch leaves the user unrated.
        if (tryOpenAppStore) {
            PreferenceHelper.setRated(true);
        } else {
            Log.e("RateUsDialog", "RateUsButton#onClick startActivity exception");
        }

        dialog.dismiss();
        ((AdDialog) (Object) dialog).meraAD.ADD_Chalao();
    }
}
