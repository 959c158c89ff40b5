package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

/**
 * Filters a SKU's pattern list to the patterns of one feature (the "Perfect" SKU lists the
 * patterns of several features).
 */
public final class SkuItemFilter {

    private SkuItemFilter() {
    }

    /** The patterns whose data belongs to the mode, in list order. */
    public static List<SkuUnit2.Pattern2> filterForMode(BeautyMode mode, List<SkuUnit2.Pattern2> patterns) {
        List<SkuUnit2.Pattern2> result = new ArrayList<>();
        for (SkuUnit2.Pattern2 pattern : patterns) {
            if (pattern.getPatternData().getBeautyMode() == mode) {
                result.add(pattern);
            }
        }
        return result;
    }
}
