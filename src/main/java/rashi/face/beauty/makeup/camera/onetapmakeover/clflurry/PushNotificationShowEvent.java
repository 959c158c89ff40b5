/*
 * Records a shown push notification with its id, provider name and content, with the content
 * stored under "initial_id".
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.pf.common.push.PushProvider;

import java.util.HashMap;
import java.util.Map;

public final class PushNotificationShowEvent extends BaseEvent {

    public PushNotificationShowEvent(String nid, PushProvider provider, String content, String deviceInfo) {
        super("YMK_PushNotificationShow");
        buildParams(nid, provider.name(), content);
    }

    private void buildParams(String nid, String provider, String content) {
        Map<String, String> params = new HashMap<>();
        params.put("Nid", nid);
        params.put("Provider", provider);
        params.put("initial_id", content);
        params.put("ver", "1");
        addCommonParams(params);
    }

    /**
     * Keeps buildCommonParams from adding the session's initial_source and initial_id, so the only
     * initial_id this event carries is the content put above.
     */
    @Override
    boolean skipInitialSource() {
        return true;
    }
}
