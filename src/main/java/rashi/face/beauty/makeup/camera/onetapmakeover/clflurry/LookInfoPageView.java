/*
 * Sends a look-info page view with the look guid as its only own parameter before common
 * parameters are added.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class LookInfoPageView extends BaseEvent {

    public LookInfoPageView(final String lookGuid) {
        super("YMK_PageView_LookInfo");

        final Map<String, String> params = new HashMap<>();
        params.put("look_guid", lookGuid);
        addCommonParams(params);
    }

}
