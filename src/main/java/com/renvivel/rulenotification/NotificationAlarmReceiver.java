/*
 * Alarm broadcast entry point. It lets RuleNotificationManager.handleIntent vet the intent and,
 * only when that returns true, calls invokeNotification with false, whereas the boot receiver
 * passes true.
 */
package com.renvivel.rulenotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class NotificationAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!RuleNotificationManager.handleIntent(intent))
        {
            return;
        }

        Log.d("Rooster", "Invoke Notification from NotificationAlarmReceiver");
        RuleNotificationManager.invokeNotification(false);
    }
}
