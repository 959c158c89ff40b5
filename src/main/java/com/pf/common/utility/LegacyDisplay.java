/*
 * Deprecated holder that reads the application's display metrics into static fields when the class
 * first loads, so PfCommon's context must exist by then; getDimensions forwards to
 * DisplayUtils.sumDimensions.
 */
package com.pf.common.utility;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pf.common.PfCommon;

@Deprecated
public final class LegacyDisplay {

    private static final Resources resources = PfCommon.getContext().getResources();

    private static final DisplayMetrics metrics = resources.getDisplayMetrics();

    private static final float screenWidthDp = metrics.widthPixels / metrics.density;

    public static float getDimensions(int... ids) {
        return DisplayUtils.sumDimensions(ids);
    }
}
