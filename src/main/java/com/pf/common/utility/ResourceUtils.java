/*
 * Looks up strings and drawables by resource id through the context PfCommon.getContext() returns,
 * so callers need no Context of their own.
 */
package com.pf.common.utility;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.pf.common.PfCommon;

/**
 * The app's resources, for code that holds no context.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static String getString(int resId) {
        return PfCommon.getContext().getString(resId);
    }

    public static Drawable getDrawable(int resId) {
        // ContextCompat covers API levels where Context itself lacks getDrawable(int).
        return ContextCompat.getDrawable(PfCommon.getContext(), resId);
    }
}
