/*
 * Sends a notification-click event whose common parameters are replaced with an empty set.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NotificationClick extends BaseEvent {

    public NotificationClick(final String nid, final String notificationProvider, final String initialId) {
        super("YMK_Notification_Clicks");
        final Map<String, String> tempParams = new HashMap<>();
        // Nid is left out when null, while initial_id and Provider are stored even when null,
        // which HashMap allows.
        if (nid != null) {
            tempParams.put("Nid", nid);
        }
        tempParams.put("initial_id", initialId);
        tempParams.put("Provider", notificationProvider);
        tempParams.put("ver", "4");
        addCommonParams(tempParams);
    }

    @Override
    public Map<String, String> buildCommonParams() {
        return new HashMap<>();
    }
}
