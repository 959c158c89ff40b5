/*
 * Parses a JSON reply's "results" array into EventUnit.Event objects keyed by event ID, only when
 * BaseResponse reports OK; otherwise the map stays empty.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.EventUnit;

public class EventsResponse extends BaseResponse {
    /**
     * Keyed by getEventId, so a later event with the same ID replaces an earlier one: two entries
     * with ID "a" leave one map entry, the second.
     */
    private final Map<String, EventUnit.Event> events = new HashMap<>();

    public EventsResponse(final String response) throws IOException, JSONException {
        super(response);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        events.putAll(parseEvents(json));
    }

    public Map<String, EventUnit.Event> getEvents() {
        // Returns the live map, not a copy.
        return events;
    }

    private static Map<String, EventUnit.Event> parseEvents(final JSONObject json){
        final Map<String, EventUnit.Event> events = new HashMap<>();

        // A JSONException raised while reading the array is logged, not thrown, so the caller gets
        // whatever events were parsed before it.
        try {
            final JSONArray eventList = json.getJSONArray("results");
            for (int i = 0; i < eventList.length(); i++) {
                final EventUnit.Event event = new EventUnit.Event((JSONObject) eventList.get(i));
                events.put(event.getEventId(), event);
            }
        } catch (final JSONException e) {
            Log.e("GetEventsResponse", "parse json exception", e);
        }

        return events;
    }
}
