/*
 * Sends a tips-category click with the numeric category id under "CategoryID", e.g. 42 becomes
 * "42".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class MakeupTipsCategoryClick extends BaseEvent {

    public MakeupTipsCategoryClick(final long categoryId) {
        super("YMK_MakeupTipsCategory_Clicks");

        final Map<String, String> params = new HashMap<>();
        params.put("CategoryID", String.valueOf(categoryId));
        addCommonParams(params);
    }
}
