/*
 * Triggers rule notification evaluation on connectivity broadcasts, gated by a process-wide static
 * bitmask. AlarmScheduler writes the mask through setListenFlags after each scheduling pass and
 * clears it when alarms are cancelled. While the mask is NONE, onReceive does nothing.
 * describeFlags and getFlagName only turn masks into readable text for logs.
 */
package com.renvivel.rulenotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pf.common.utility.Log;

public class NotificationNetworkReceiver extends BroadcastReceiver {

    public static final String TAG = "Rooster";

    public static final int NETWORK_LISTEN_NONE = 0x0000;
    public static final int NETWORK_LISTEN_NETWORK_OFF = 0x0001;
    public static final int NETWORK_LISTEN_NETWORK_ON = 0x0002;
    /**
     * WIFI_OFF is the highest bit (0x8) and WIFI_ON is 0x4, so describeFlags tests WIFI_ON before
     * WIFI_OFF to list names in bit order.
     */
    public static final int NETWORK_LISTEN_WIFI_OFF = 0x0008;
    public static final int NETWORK_LISTEN_WIFI_ON = 0x0004;

    /**
     * Shared static state that starts at NONE, so broadcasts are ignored until a schedule pass
     * sets flags.
     */
    private static int listenFlags = NETWORK_LISTEN_NONE;

    // Checks against the flags currently listened for, not against a given set.
    public static boolean hasFlag(int flag) {
        return (flag & listenFlags) != 0;
    }

    /**
     * Example: 0x5 yields "NETWORK_LISTEN_NETWORK_OFF | NETWORK_LISTEN_WIFI_ON". Bits outside the
     * four known ones are dropped, so 0x10 yields an empty string.
     */
    public static String describeFlags(int flags) {
        String ret = "";
        if (flags == 0) {
            ret = getFlagName(NETWORK_LISTEN_NONE);
        } else {
            if ((flags & NETWORK_LISTEN_NETWORK_OFF) != 0) {
                ret += getFlagName(NETWORK_LISTEN_NETWORK_OFF) + " | ";
            }
            if ((flags & NETWORK_LISTEN_NETWORK_ON) != 0) {
                ret += getFlagName(NETWORK_LISTEN_NETWORK_ON) + " | ";
            }
            if ((flags & NETWORK_LISTEN_WIFI_ON) != 0) {
                ret += getFlagName(NETWORK_LISTEN_WIFI_ON) + " | ";
            }
            if ((flags & NETWORK_LISTEN_WIFI_OFF) != 0) {
                ret += getFlagName(NETWORK_LISTEN_WIFI_OFF) + " | ";
            }
            // Removes the trailing " | " separator. The length guard leaves the empty result
            // untouched when no known bit matched.
            if (ret.length() > 3) {
                ret = ret.substring(0, ret.length() - 3);
            }
        }
        return ret;
    }

    public static void setListenFlags(int flags) {
        listenFlags = flags;

    }

    /**
     * Expects a single flag: a combined mask such as 0x3 falls to the default name.
     */
    public static String getFlagName(int flag) {
        switch (flag) {
            case NETWORK_LISTEN_NONE:
                return "NETWORK_LISTEN_NONE";
            case NETWORK_LISTEN_NETWORK_OFF:
                return "NETWORK_LISTEN_NETWORK_OFF";
            case NETWORK_LISTEN_NETWORK_ON:
                return "NETWORK_LISTEN_NETWORK_ON";
            case NETWORK_LISTEN_WIFI_ON:
                return "NETWORK_LISTEN_WIFI_ON";
            case NETWORK_LISTEN_WIFI_OFF:
                return "NETWORK_LISTEN_WIFI_OFF";
            default:
                return "NETWORK_LISTEN_UNKNOWN";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean shouldFireEvent = false;
        if (listenFlags != NETWORK_LISTEN_NONE) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the event never fires, even when NETWORK_OFF is listened for.
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active != null) {
                shouldFireEvent = true;
                Log.d(TAG, "from NotificationNetworkReceiver type=" + active.getType());
                // Connected: fire if NETWORK_ON is set, if WIFI_ON is set and the network is
                // Wi-Fi, or if WIFI_OFF is set and it is not Wi-Fi. For example, with only WIFI_ON
                // set, a mobile connection does not fire. Not connected: keep true only when
                // NETWORK_OFF is set.
                if (active.isConnected()) {
                    shouldFireEvent = hasFlag(NETWORK_LISTEN_NETWORK_ON);
                    if (hasFlag(NETWORK_LISTEN_WIFI_ON) &&
                            active.getType() == ConnectivityManager.TYPE_WIFI) {
                        shouldFireEvent = true;
                    }
                    if (hasFlag(NETWORK_LISTEN_WIFI_OFF) &&
                            active.getType() != ConnectivityManager.TYPE_WIFI) {
                        shouldFireEvent = true;
                    }
                } else if (!hasFlag(NETWORK_LISTEN_NETWORK_OFF)) {
                    shouldFireEvent = false;
                }
            }
        }

        if (shouldFireEvent) {
            Log.d(TAG, "Invoke Notification from NotificationNetworkReceiver");
            // Passing false makes invokeNotification reschedule only if a campaign was shown or
            // expired.
            RuleNotificationManager.invokeNotification(false);
        }
    }
}
