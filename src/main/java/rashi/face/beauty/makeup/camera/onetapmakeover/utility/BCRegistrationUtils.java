/*
 * Gates an action behind account registration. runOrRegister runs the action at once when the
 * Condition passes or an account token exists; otherwise it opens BCRegisterActivity and parks the
 * action in a weak reference. runPendingAction later runs that parked action once on the UI
 * thread, but only if something else still holds a reference to it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.content.Context;
import android.content.Intent;

import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.controller.fragment.DailyHoroscopeFragment;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.References;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.BCRegisterActivity;

public class BCRegistrationUtils {

    public enum Condition {
        DOWNLOAD_LOOK {
            @Override
            boolean check() {
                // Every check bumps the stored download count, so with quick launch off the check
                // fails whenever the count is a multiple of 5. For example, counts 1 to 4 pass,
                // and 5 falls through to the token test.
                PreferenceHelper.incrementInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0);
                return QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() || PreferenceHelper.getInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0) % 5 != 0;
            }
        },
        DAILY_HOROSCOPE {
            @Override
            boolean check() {
                // Passes when the feature flag is on or the last recorded click was not today.
                return DailyHoroscopeFragment.isFeatureEnabled() || !DateUtils2.isToday(new Date(DailyHoroscopeFragment.getLastClickDate()));
            }
        };

        abstract boolean check();
    }

    private static Reference<Runnable> pendingAction = References.emptyReference();

    public static void runOrRegister(Context context, Runnable action, Condition condition) {
        if (condition.check()) {
            action.run();
        } else {
            if (AccountManager.getAccountToken() != null) {
                action.run();
            } else if (context != null) {
                RegisterEvent.sources = "look_store_popup";
                context.startActivity(new Intent(context, BCRegisterActivity.class));
                // A later call replaces any earlier parked action; with a null context nothing is
                // run or stored.
                pendingAction = new WeakReference<>(action);
            }
        }
    }

    public static void runPendingAction() {
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Runnable action = pendingAction.get();
                if (action != null) {
                    action.run();
                    // Cleared after running, so a second call does nothing until another action is
                    // parked.
                    pendingAction = References.emptyReference();
                }
            }
        });
    }
}
