/*
 * Shows a rate dialog and handles its two outcomes. Cancel sends the user home. Upgrade tries to
 * open the store page and sets HAS_RATE_THIS_APP only when that succeeds. ensureRateDialog keeps
 * the shown dialog in a field so that one activity shows it once.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EventLogger;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.NeedUpgradeDialog;

class RateActivity extends FragmentActivity {

    private NeedUpgradeDialog rateDialog;
    /**
     * The field is only ever assigned, never cleared, so after the first call later calls return
     * at once even if that dialog was dismissed.
     */
    public void ensureRateDialog() {
        if (rateDialog != null)
            return;

        rateDialog = showRateDialog(this);
    }

    /**
     * Each call builds and shows a new dialog with no caching, and the listener captures the given
     * activity for both callbacks.
     */
    public static NeedUpgradeDialog showRateDialog(Activity activity){
        final NeedUpgradeDialog dialog = new NeedUpgradeDialog(activity);
        dialog.setUpgradeListener(new NeedUpgradeDialog.UpgradeListener() {
            @Override
            public void onCancel() {
                ActivityHelper.launchHome(activity);
            }

            @Override
            public void onUpgrade() {
                // Remember the rating only when the rate action succeeded
                if (EventLogger.openStorePage(activity)) {
                    PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /*
     * old functions
     */
    @Deprecated
    public boolean finishActivity() {
        // The checks run left to right. Both hooks return false here, so this reduces to
        // !isTaskRoot(): a task-root activity stays open and false is returned.
        boolean finished = hasPendingExit() || !isTaskRoot() || shouldFinishWhenRoot();
        if (finished) {
            finish();
        }
        return finished;
    }

    @Deprecated
    public boolean shouldFinishWhenRoot() {
        return false;
    }

    @Deprecated
    public boolean hasPendingExit() {
        return false;
    }

}
