package com.pf.common.utility;

import android.graphics.Paint;

/**
 * Paints as the app's views draw with them.
 */
public final class PaintUtils {

    private PaintUtils() {
    }

    /**
     * A paint with anti-aliasing and bitmap filtering on.
     */
    public static Paint newPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }
}
