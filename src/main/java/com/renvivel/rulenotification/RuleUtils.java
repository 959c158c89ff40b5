/*
 * Static helpers for the rule package: parsing dates in two fixed patterns, checking for an active
 * Wi-Fi connection, checking that the screen is on and unlocked, and comparing dotted numeric
 * version strings.
 */
package com.renvivel.rulenotification;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.pf.common.PfCommon;
import com.pf.common.utility.DateUtils2;

import java.util.Date;

public class RuleUtils {

    public static Date parseDate(String dateString, boolean isForEnd) {
        // Accepts either pattern, with or without seconds. isForEnd is passed through to
        // DateUtils2.parseAny.
        return DateUtils2.parseAny(dateString, isForEnd, "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm");
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) PfCommon.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            // True only when the active network is a connected Wi-Fi network; any other active
            // type gives false.
            return mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    public static boolean isScreenOnUnlocked() {
        PowerManager powerMgr = (PowerManager)PfCommon.getContext().getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager)PfCommon.getContext().getSystemService(Context.KEYGUARD_SERVICE);

        boolean isScreenOn = false;
        if (powerMgr != null) {
            // isInteractive is used from API 21; older levels fall back to isScreenOn.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOn = powerMgr.isInteractive();
            } else {
                isScreenOn = powerMgr.isScreenOn();
            }
        }
        boolean isLocked = false;
        if (km != null) {
                isLocked = km.isKeyguardLocked();
        }

        // A missing power service counts as screen off, and a missing keyguard service counts as
        // unlocked.
        return isScreenOn && !isLocked;
    }

    /**
     * Compares segments as integers, with missing segments read as 0: "1.2" equals "1.2.0", and
     * "1.10" is greater than "1.9". Either argument null gives -1, even when both are null. A
     * non-numeric segment throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        if(version1 == null || version2 == null)
            return -1;
        String[] seg1 = version1.split("\\.");
        String[] seg2 = version2.split("\\.");
        int count = Math.max(seg1.length, seg2.length);
        for (int i = 0; i < count; i++) {
            int v1 = 0, v2 = 0;
            if(i < seg1.length) v1 = Integer.parseInt(seg1[i]);
            if(i < seg2.length) v2 = Integer.parseInt(seg2[i]);
            if (v1 < v2)
                return -1;
            if (v1 > v2)
                return 1;
        }
        return 0;
    }


}
