/*
 * Sends a click on a notice item's link, sharing the "Notice Item ID" key with NoticeItemClick but
 * under its own event name.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemUrlClick extends BaseEvent {

    public NoticeItemUrlClick(final long noticeItemId) {
        super("YMK_Notice_item_url_Clicks");

        final Map<String, String> params = new HashMap<>();
        params.put("Notice Item ID", String.valueOf(noticeItemId));
        addCommonParams(params);
    }
}
