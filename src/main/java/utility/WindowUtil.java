/*
 * Makes an activity or dialog window show over the lock screen and turn the screen on. It uses
 * window flags on every version and, from API 27 (O_MR1), the Activity methods setShowWhenLocked
 * and setTurnScreenOn as well.
 */
package utility;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

public final class WindowUtil
{
    public static void showOverLockScreen(@NonNull final Activity activity)
    {
        addLockScreenFlags(activity.getWindow());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }
    }

    public static void showOverLockScreen(@NonNull final Dialog dialog)
    {
        // Prefers the owner activity so the API 27 methods also apply; without an owner, only the
        // dialog window's flags are set.
        Activity activity = dialog.getOwnerActivity();
        if (null != activity)
        {
            showOverLockScreen(activity);
        }
        else
        {
            addLockScreenFlags(dialog.getWindow());
        }
    }

    @Deprecated
    public static void addLockScreenFlags(@Nullable final Window window)
    {
        // A null window is ignored.
        if (null != window)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Keeps the screen on and turns it on, without the show-when-locked or keyguard-dismiss flags
     * that showOverLockScreen adds.
     */
    public static void keepScreenOnAndTurnOn(@NonNull final Activity activity)
    {
        final Window window = activity.getWindow();
        if (null != window)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Turn on the screen immediately when we resume
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                // setTurnScreenOn(boolean on) has been added
                activity.setTurnScreenOn(true);
            }
        }
    }
}
