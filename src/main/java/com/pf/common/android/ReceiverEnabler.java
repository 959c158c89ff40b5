/*
 * Disables broadcast receiver components of the calling app through PackageManager, writing a new
 * setting only for receivers whose current setting differs from the target.
 */
package com.pf.common.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pf.common.utility.Log;

import java.util.Arrays;

public final class ReceiverEnabler
{

    public static void disableReceivers(final Context context, final Class<?>... receivers)
    {
        setReceiverStates(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receivers);
    }

    private static void setReceiverStates(final Context context,
            int newState,
            final Class<?>... receivers)
    {
        applyReceiverStates(context, newState, Arrays.asList(receivers));
    }

    private static void applyReceiverStates(final Context context,
            int newState,
            final Iterable<Class<?>> receivers)
    {
        // The application context supplies both the package for each ComponentName and the
        // PackageManager used for every receiver.
        final Context appContext = context.getApplicationContext();
        final PackageManager packageManager = appContext.getPackageManager();

        for (Class<?> receiverClass : receivers) {
            ComponentName receiver = new ComponentName(appContext,
                    receiverClass);
            final int currentState = packageManager.getComponentEnabledSetting(receiver);
            Log.d("Receivers", "receiverClass=" + receiverClass + ", currentState=" + currentState
                    + ", newState=" + newState);

            // A receiver never changed from its manifest setting reports
            // COMPONENT_ENABLED_STATE_DEFAULT, which differs from DISABLED, so it is written; one
            // already DISABLED is skipped. DONT_KILL_APP keeps the app process running after the
            // change.
            if (currentState != newState) {
                packageManager.setComponentEnabledSetting(receiver,
                        newState,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

}
