package com.pf.makeupcam.utility;

import com.pf.pfcamera.CameraSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks camera sizes by shape.
 */
public final class CameraSizeUtils {
    private static final float RATIO_TOLERANCE = 0.1f;

    private CameraSizeUtils() {
    }

    /**
     * The sizes whose long side to short side ratio lies within 0.1 of the given ratio, which
     * may be given either way round (16/9 or 9/16), in their order.
     */
    public static List<CameraSize> filterByRatio(List<CameraSize> sizes, float ratio) {
        float wanted = ratio >= 1f ? ratio : 1f / ratio;
        List<CameraSize> result = new ArrayList<>();
        for (CameraSize size : sizes) {
            if (size.width <= 0 || size.height <= 0) {
                continue;
            }
            float r = size.width > size.height ? size.width / (float) size.height : size.height / (float) size.width;
            if (Math.abs(r - wanted) < RATIO_TOLERANCE) {
                result.add(size);
            }
        }
        return result;
    }
}
