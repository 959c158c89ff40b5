/*
 * Decides when to show an app upgrade dialog and builds it from the upgrade info in a static
 * field. setUpgradeInfo must fill that field before the dialog is shown. checkUpgrade waits for an
 * asynchronous fetch, then shows the dialog if the activity passes the hangup filter and
 * shouldShowUpgrade allows it. Each showing raises a stored count and each dismissal stores a
 * time, and both feed back into shouldShowUpgrade. Show, upgrade and cancel are sent as events
 * carrying the page and the count.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.HangupFilters;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKUpgradeNoticeEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EventLogger;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

import ui.dialogs.AlertDialog;

public final class UpgradeNoticeDialog {
    private static AppUpdateResponse.UpgradeInfo upgradeInfo;

    public static void checkUpgrade(Activity activity) {
        // The pending fetch holds the activity only weakly. The activity is read again when the
        // result arrives and checked by the hangup filter before use.
        Reference<Activity> activityRef = new WeakReference<>(activity);
        FutureUtils.attach(YMKNetworkAPI.fetchUpgradeInfo(), new FutureCallback<String>() {
            public void onSuccess(String result) {
                Activity activity = (Activity) activityRef.get();
                if (HangupFilters.forActivity(activity).pass() && shouldShowUpgrade()) {
                    showUpgradeDialog(activity, null, null);
                }
            }

            // Fetch failures are ignored, so no dialog appears.
            public void onFailure(Throwable t) {
            }
        });
    }

    public static AlertDialog showUpgradeDialog(final Activity activity, final Runnable onDismissTask, final Runnable onNegativeTask) {
        AppUpdateResponse.UpgradeInfo upgradeInfo = UpgradeNoticeDialog.upgradeInfo;
        // The count is raised before it is read, so the reported extras include this showing.
        PreferenceHelper.increaseUpgradeNoticeCount();
        final String extras = Long.toString(PreferenceHelper.getUpgradeNoticeCount());
        // Events record whether the dialog came from the launcher activity or from elsewhere.
        final YMKUpgradeNoticeEvent.Page page = activity instanceof LauncherActivity ? YMKUpgradeNoticeEvent.Page.home : YMKUpgradeNoticeEvent.Page.others;
        // Empty title, message or button text from the info falls back to the app's default
        // strings.
        String title = TextUtils.isEmpty(upgradeInfo.title) ? activity.getString(R.string.dialog_update_title) : upgradeInfo.title;
        String message = TextUtils.isEmpty(upgradeInfo.message) ? activity.getString(R.string.dialog_update_build_hint) : upgradeInfo.message;
        String update = TextUtils.isEmpty(upgradeInfo.buttonText) ? activity.getString(R.string.dialog_update_btn) : upgradeInfo.buttonText;
        AlertDialog.StyledBuilder popUpBuilder = new AlertDialog.StyledBuilder(activity);
        popUpBuilder.setLayout(R.layout.upgrade_promotion_dialog).setMessage(message).setTitle(title).setPositiveButtonText(update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.upgrade, extras).send();
                EventLogger.openStorePage(activity);
            }
        });
        // A forced upgrade gets no negative button and cannot be cancelled, which leaves the
        // upgrade button as its only button.
        if (!upgradeInfo.forceUpgrade) {
            popUpBuilder.setNegativeButton(R.string.star_dialog_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.cancel, extras).send();
                    if (onNegativeTask != null) {
                        onNegativeTask.run();
                    }
                }
            });
        } else {
            popUpBuilder.setCancelable(false);
        }
        AlertDialog dialog = popUpBuilder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // The time is stored on every dismissal, however the dialog closed, and it starts
                // the one-day wait checked in shouldShowUpgrade.
                PreferenceHelper.setUpgradeNoticeTime(System.currentTimeMillis());
                if (onDismissTask != null) {
                    onDismissTask.run();
                }
            }
        });
        dialog.setCancelable(!upgradeInfo.forceUpgrade);
        dialog.show();
        new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.show, extras).send();
        return dialog;
    }

    public static void setUpgradeInfo(AppUpdateResponse.UpgradeInfo info) {
        upgradeInfo = info;
    }

    private static boolean shouldShowUpgrade() {
        // Only the Google store build with available upgrade info ever shows the dialog from
        // checkUpgrade.
        if (StoreProvider.CURRENT != StoreProvider.Google || upgradeInfo == null || !upgradeInfo.isUpgradeAvailable()) {
            return false;
        }
        // Forced upgrades skip both the count limit and the time limit.
        if (upgradeInfo.forceUpgrade) {
            return true;
        }
        if (PreferenceHelper.getUpgradeNoticeCount() >= 2) {
            return false;
        }
        // A normal notice shows at most twice, at least a day apart. With count 1 and the last
        // dismissal 20 hours ago, it waits. At 24 hours it shows again and raises the count to 2,
        // after which it stops.
        return System.currentTimeMillis() - PreferenceHelper.getUpgradeNoticeTime() >= TimeUnit.DAYS.toMillis(1);
    }
}
