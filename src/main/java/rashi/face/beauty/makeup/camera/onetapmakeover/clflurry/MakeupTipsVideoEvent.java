/*
 * Builds a click event carrying a video's category id and video id, with no version key, then
 * passes them to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Makeup Tips Video
 */
public class MakeupTipsVideoEvent extends BaseEvent {
    public MakeupTipsVideoEvent(String categoryId, String videoId) {
        super("YMK_Click_MakeupTipsVideo");

        Map<String, String> params = new HashMap<>();

        params.put("category_id", categoryId);
        params.put("video_id", videoId);

        addCommonParams(params);
    }
}
