/*
 * Static helpers that read screen metrics, dimensions, colors, drawables and strings from the
 * resources of the shared PfCommon context, picking the API-level-appropriate Resources call where
 * the signature changed. They also convert dp to pixels, sum several dimensions and name a density
 * bucket. Every method except getDensityName and parseColor needs PfCommon.getContext() to be
 * ready.
 */
package com.pf.common.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.pf.common.PfCommon;

import java.util.Locale;

public final class DisplayUtils {
    public static int getScreenHeight() {
        return PfCommon.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return PfCommon.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static float getDensity() {
        return PfCommon.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * The product is truncated, not rounded: 3 dp at density 1.5 gives 4.5, which becomes 4 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * getDensity());
    }
	
	public static int getDimensionPixelSize(int id) {
        final Resources res = PfCommon.getContext().getResources();
        // getDimension returns a float, and the cast drops the fraction, so 10.7 px becomes 10.
        return (int) res.getDimension(id);
    }

    public static float sumDimensions(int... ids) {
        // The unrounded float dimensions are added, so rounding is left to the caller; an empty
        // ids array gives 0.0f.
        float sum = 0.0f;
        for (int id : ids) {
            Integer size = id;
            final Resources res = PfCommon.getContext().getResources();
            sum += res.getDimension(size);
        }
        return sum;
    }

    public static String getDensityName(Activity activity) {
        // A null activity yields an empty string rather than a bucket name.
        if (null == activity) { return ""; }
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        switch(density) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_TV:
                return "tvdpi";

            case DisplayMetrics.DENSITY_400:
                return "400dpi";

            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            // A density not in the list falls through here, e.g. 560 gives "Unknown(560)";
            // Locale.US keeps the digits ASCII whatever the device locale is.
            default:
                return String.format(Locale.US, "Unknown(%d)", density);
        }
    }

    public static int parseColor(final String color, int defColor) {
        try {
            return Color.parseColor(color);
        } catch (final Exception e) {
            return defColor;
        }
    }

    public static int parseColor(final String color) {
        // Unparseable input falls back to opaque white.
        return parseColor(color, Color.WHITE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static int getColor(int id) {
        // On M and later, the two-argument getColor is used with a null theme; older releases use
        // the single-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PfCommon.getContext().getResources().getColor(id, null) :
                PfCommon.getContext().getResources().getColor(id);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawable(int id) {
        final Resources res = PfCommon.getContext().getResources();
        // On Lollipop and later, the drawable is resolved against the context's theme so theme
        // attributes apply.
        return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) ?
                res.getDrawable(id, PfCommon.getContext().getTheme()) : res.getDrawable(id);
    }

    public static String getString(int id) {
        return PfCommon.getContext().getResources().getString(id);
    }

    public static String formatString(int id, Object ... formatArgs) {
        // String.format here uses the default locale, so digit and decimal formatting follow the
        // device settings.
        return String.format(PfCommon.getContext().getResources().getString(id), formatArgs);
    }

    public static String getQuantityString(int id, int arg, Object... args) {
        // arg selects the plural form, and args fill the format placeholders of the chosen string.
        return PfCommon.getContext().getResources().getQuantityString(id, arg, args);
    }
}
