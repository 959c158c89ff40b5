/*
 * Handles an incoming deep-link intent and hands its URL to the app's action-URL router. The
 * activity quits at once when there is no intent, no data URI, special mode is on, or the same
 * link repeats within 500 ms. Otherwise GDPR callbacks route the link, and both callbacks do the
 * same thing. A successful launch schedules an automatic finish after 4 s, and a later resume or
 * onStop triggers that finish early. A failed launch shows a dialog instead, and closing the
 * dialog finishes the activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.utility.GdprUtils;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.push.PushListener;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau.DauPromoteUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EventLogger;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.NeedUpgradeDialog;

public class DeepLinkActivity extends BaseFragmentActivity {

    /**
     * Static, so it outlives each activity instance and can compare a link with the one a previous
     * instance accepted.
     */
    private static final DuplicateLinkFilter linkFilter = new DuplicateLinkFilter();

    /**
     * Set after the first onResume, so only a later resume, when the user comes back, finishes the
     * activity.
     */
    boolean resumedOnce;

    /**
     * True only after launchActionUrl succeeds, so finishPending never closes the activity while a
     * failure dialog is showing.
     */
    private boolean autoFinishScheduled;
    // Finishes this activity without animation, at most once.
    private final Runnable autoFinisher = new Runnable() {
        // The timer, finishPending and both dialog listeners can call run, and this flag keeps
        // finish from running more than once.
        boolean finished;

        @Override
        public void run() {
            if (!finished) {
                finish();
                overridePendingTransition(0, 0);
                finished = true;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Intent intent = getIntent();
        if (intent == null || intent.getData() == null || BaseFragmentActivity.Support.isInSpecialMode()) {
            finish();
        } else {
            // For example, a second instance receiving the same URL 300 ms later finishes here
            // without routing anything.
            if (!DeepLinkActivity.linkFilter.isNewLink(intent.getData().toString())) {
                finish();
                return;
            }
            GdprUtils.showWithCallbacks(this, () -> routeWhenAccepted(intent), () -> routeWhenDeclined(intent));
        }
    }

    private void routeWhenDeclined(final Intent intent) {
        routeDeepLink(intent);
    }

    private void routeWhenAccepted(final Intent intent) {
        routeDeepLink(intent);
    }

    private void routeDeepLink(final Intent intent) {
        PushListener.handlePushIntent(intent);
        DauPromoteUnit.onNotificationClicked(intent);
        // The activity stays alive for up to 4000 ms in case nothing else closes it sooner.
        autoFinishScheduled = launchActionUrl(intent);
        if (autoFinishScheduled)
            Globals.postDelayed(autoFinisher, 4000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumedOnce) {
            finishPending();
        }
        resumedOnce = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the activity is hidden, such as by the screen it launched, it finishes now instead
        // of waiting for the timer.
        finishPending();
    }

    private void finishPending() {
        if (autoFinishScheduled) {
            // The pending callback is removed before running the finisher directly, so the delayed
            // run does not fire later.
            Globals.removeCallbacks(autoFinisher);
            autoFinisher.run();
        }
    }

    /**
     * Returns true only when startActivityByActionUrl returns normally. A missing URI or any
     * Throwable gives false, and a Throwable also shows a dialog.
     */
    private boolean launchActionUrl(final Intent intent) {
        if (intent == null || intent.getData() == null) {
            return false;
        }
        try {
            ActionUrlHelper.startActivityByActionUrl(intent.getData().toString(), this, intent);
            return true;
        } catch (Throwable e) {
            Log.e("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.logInfoWithError("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", e);
            if (e instanceof ActionUrlHelper.IllegalVersionException) {
                final NeedUpgradeDialog dialog = new NeedUpgradeDialog(this);
                dialog.setUpgradeListener(new NeedUpgradeDialog.UpgradeListener() {
                    @Override
                    public void onCancel() {
                        autoFinisher.run();
                    }

                    @Override
                    public void onUpgrade() {
                        if (EventLogger.openStorePage(DeepLinkActivity.this)) {
                            // The preference is set only when openStorePage reports that the store
                            // page opened.
                            PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
                        }
                        autoFinisher.run();
                    }
                });
                dialog.show();
            } else {
                ActionUrlHelper.showMessageDialog(this, R.string.Message_Dialog_unsupported_deeplink,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                dialogInterface.dismiss();
                                autoFinisher.run();
                            }
                        });
            }
            // Returning false means no timer is scheduled, so the activity waits for the dialog
            // listener to finish it.
            return false;
        }
    }

    // Rejects the same link when it arrives again within 500 ms.
    private static final class DuplicateLinkFilter {
        /**
         * Starting at 0 makes the very first call pass the time check.
         */
        private final AtomicLong lastTimeMillis = new AtomicLong(0L);
        private String lastLink = "";

        private boolean isNewLink(final String s) {
            final long currentTimeMillis = System.currentTimeMillis();
            // A rejected link does not refresh the stamps, so the window counts from the last
            // accepted link. For example, acceptance at 1000 ms rejects a repeat at 1400 ms but
            // accepts one at 1600 ms.
            if (Objects.equals(s, this.lastLink) && currentTimeMillis - this.lastTimeMillis.get() < 500L) {
                return false;
            }
            this.lastTimeMillis.set(currentTimeMillis);
            this.lastLink = s;
            return true;
        }
    }
}
