/*
 * Builds one acne-score event with its version fixed at "1", so buildVersionMap can supply the
 * "ver" key. The grade and the pimple, blackhead and mark counts for the left, front and right
 * areas each go in as a decimal string, so 4 becomes "4". addCommonParams then adds the session
 * and country keys and keeps the map as the event's params.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class AcneScoreEvent extends BaseEvent {

    public AcneScoreEvent(
            int gea_grade,
            int left_pimples,
            int left_blackheads,
            int left_marks,
            int front_pimples,
            int front_blackheads,
            int front_marks,
            int right_pimples,
            int right_blackheads,
            int right_marks
            ) {
        super("YMK_Acne_Score", "1");

        Map<String, String> params = buildVersionMap();
        params.put("gea_grade", String.valueOf(gea_grade));
        params.put("left_pimples", String.valueOf(left_pimples));
        params.put("left_blackheads", String.valueOf(left_blackheads));
        params.put("left_marks", String.valueOf(left_marks));
        params.put("front_pimples", String.valueOf(front_pimples));
        params.put("front_blackheads", String.valueOf(front_blackheads));
        params.put("front_marks", String.valueOf(front_marks));
        params.put("right_pimples", String.valueOf(right_pimples));
        params.put("right_blackheads", String.valueOf(right_blackheads));
        params.put("right_marks", String.valueOf(right_marks));

        addCommonParams(params);
    }
}
