/*
 * Sends a notice-item click with the id stored as a decimal string under the key "Notice Item ID",
 * spaces included.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemClick extends BaseEvent {

    public NoticeItemClick(final long noticeItemId) {
        super("YMK_Notice_item_Clicks");

        final Map<String, String> params = new HashMap<>();
        params.put("Notice Item ID", String.valueOf(noticeItemId));
        addCommonParams(params);
    }
}
