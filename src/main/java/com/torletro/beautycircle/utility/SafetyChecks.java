/*
 * Null-safe checks: an activity or fragment counts as valid only when it is non-null and its
 * HangupFilters check passes.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.pf.common.utility.HangupFilters;

public final class SafetyChecks {

    public static boolean isValid(Activity activity) {
        return null != activity && HangupFilters.forActivity(activity).pass();
    }

    public static boolean isValid(Fragment fragment) {
        return null != fragment && HangupFilters.forFragment(fragment).pass();
    }
}
