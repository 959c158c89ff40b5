/*
 * Checks once, when the class loads, for a system feature; only on devices that report it does it
 * clear the translucent status bar flag and apply the given colour.
 */
package com.pf.common.utility;

import android.view.Window;

import com.pf.common.PfCommon;

public class NotchCompat {

    private static final boolean HAS_NOTCH = PfCommon.getContext().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");

    static void applyNotchPadding(Window window, int statusBarColor) {
        if (HAS_NOTCH) {
            StatusBar.clearTranslucentFlag(window);
            StatusBar.applyStatusBarColor(window, statusBarColor);
        }
    }

}
