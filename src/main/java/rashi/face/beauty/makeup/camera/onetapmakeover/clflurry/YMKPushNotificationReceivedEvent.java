/*
 * Records that a push notification arrived, with its id, provider, initial id and filter reason
 * under version "4". One constructor takes this file's Provider enum, and the other takes the
 * library's PushProvider and PushListener.FilteredReason. Both reduce their arguments to strings
 * and pass them to addParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

import com.pf.common.push.PushProvider;

import rashi.face.beauty.makeup.camera.onetapmakeover.push.PushListener;

public class YMKPushNotificationReceivedEvent extends BaseEvent
{
    public enum Provider {
        GOOGLE("GOOGLE"),
        BAIDU("BAIDU"),
        APP("app");

        final String mName;

        Provider(final String name) {
            mName = name;
        }

        public String getName()
        {
            return mName;
        }
    }

    public YMKPushNotificationReceivedEvent(final String nid, final Provider provider, final String initialId, final String filteredReason)
    {
        super("YMK_PushNotificationReceived");
        addParams(nid, provider.getName(), initialId, filteredReason);
    }

    public YMKPushNotificationReceivedEvent(final String nid, final PushProvider provider, final String initialId, final PushListener.FilteredReason filteredReason)
    {
        super("YMK_PushNotificationReceived");
        addParams(nid, provider.name(), initialId, filteredReason.getName());
    }

    private void addParams(final String nid, final String provider, final String initialId, final String filteredReason)
    {
        final Map<String, String> params = new HashMap<>();
        // Only the id is optional; the other three values are put even when null, which HashMap
        // allows.
        if (nid != null) {
            params.put("Nid", nid);
        }
        params.put("Provider", provider);
        params.put("initial_id", initialId);
        params.put("filteredReason", filteredReason);
        params.put("ver", "4");
        addCommonParams(params);
    }

    /**
     * Returns a fresh empty map in place of the base class's common parameters.
     */
    @Override
    public Map<String, String> buildCommonParams() {
        return new HashMap<>();
    }
}
