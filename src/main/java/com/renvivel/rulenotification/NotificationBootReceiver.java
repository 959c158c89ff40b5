/*
 * Boot broadcast entry point that calls RuleNotificationManager.invokeNotification(true) for every
 * intent it receives, without the handleIntent check the alarm receiver applies.
 */
package com.renvivel.rulenotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class NotificationBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("Rooster", "Invoke Notification from NotificationBootReceiver");
        RuleNotificationManager.invokeNotification(true);
    }
}
