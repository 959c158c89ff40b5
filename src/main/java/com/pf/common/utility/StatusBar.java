/*
 * Sets the status bar color of a window: windows with FLAG_FULLSCREEN are passed to
 * NotchCompat.applyNotchPadding, and others get the color directly on Lollipop and later.
 */
package com.pf.common.utility;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.pf.common.PfCommon;

/**
 * Utilities for manipulating the status bar.
 */
public class StatusBar {
    public static void setStatusBarColor(Window window, int color) {
        // Fullscreen windows are handled by NotchCompat.
        if (isTranslucent(window)) {
            NotchCompat.applyNotchPadding(window, color);
        } else {
            applyStatusBarColor(window, color);
        }
    }

    static void clearTranslucentFlag(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    static void applyStatusBarColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This flag must be set for setStatusBarColor to draw the color behind the status bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // color is a color resource id, resolved through the shared context's resources before
            // being applied; below Lollipop the method does nothing.
            int statusBarColor = PfCommon.getContext().getResources().getColor(color);
            window.setStatusBarColor(statusBarColor);
        }
    }

    public static boolean isTranslucent(Window window) {
        final int flags = window.getAttributes().flags;
        // Tests only the FLAG_FULLSCREEN bit of the window's layout flags.
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }

}
