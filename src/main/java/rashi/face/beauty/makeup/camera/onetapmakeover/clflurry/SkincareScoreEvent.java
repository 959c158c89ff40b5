/*
 * Sends one skin-score event, with each int score written as its decimal string on top of the
 * version map for version "1".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Map;

public class SkincareScoreEvent extends BaseEvent{

    public SkincareScoreEvent(int age, int skinHealthIndex, int spots, int wrinkles, int texture, int darkCircle) {
        super("YMK_Skincare_Score", "1");
        Map<String, String> params = buildVersionMap();
        // e.g. age 27 is stored as "27"; negative values keep their sign, as in "-1".
        params.put("age", String.valueOf(age));
        params.put("skin_health", String.valueOf(skinHealthIndex));
        params.put("spots", String.valueOf(spots));
        params.put("wrinkles", String.valueOf(wrinkles));
        params.put("texture", String.valueOf(texture));
        params.put("dark_circle", String.valueOf(darkCircle));
        addCommonParams(params);
    }

}
