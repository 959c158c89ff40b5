package com.pf.makeupcam.utility;

import com.google.common.collect.Range;

public enum AspectRatio {
    RATIO_16_TO_9(16f / 9),
    RATIO_9_TO_16(9f / 16),
    RATIO_4_TO_3(4f / 3),
    RATIO_3_TO_4(3f / 4);

    private final float ratio;
    private final Range<Float> range;

    AspectRatio(float ratio) {
        this.ratio = ratio;
        // Open range of ±0.1. For 16:9 (about 1.778) it accepts values strictly between 1.678 and
        // 1.878.
        this.range = Range.open(ratio - 0.1f, ratio + 0.1f);
    }

    public final float getRatio() {
        return this.ratio;
    }

    public final boolean fitsDimensions(int width, int height) {
        if (width > 0 && height > 0) {
            // Orders the sides to match this constant's orientation (long over short for landscape
            // ratios, short over long for portrait ones), so either way round the size compares
            // alike. Zero or negative sizes return false.
            float ratio = (width > height) == (this.ratio > 1f) ? width / (float) height : height / (float) width;
            return this.range.contains(ratio);
        } else {
            return false;
        }
    }

    /**
     * Swaps the orientation of the ratio.
     */
    public static AspectRatio getOpposite(AspectRatio ratio) {
        switch (ratio) {
            case RATIO_16_TO_9: {
                return RATIO_9_TO_16;
            }
            case RATIO_9_TO_16: {
                return RATIO_16_TO_9;
            }
            case RATIO_4_TO_3: {
                return RATIO_3_TO_4;
            }
            case RATIO_3_TO_4: {
                return RATIO_4_TO_3;
            }
        }
        return ratio;
    }
}
