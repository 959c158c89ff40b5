/*
 * Sends a session-end event carrying the time elapsed since the start stamp stored in
 * SessionStartEvent.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.Map;

public class SessionEndEvent extends BaseEvent {
    public SessionEndEvent() {
        super("YMK_Session_End", "5");
        Map<String, String> params = buildVersionMap();
        params.put("session_end", "yes");
        // Example: a start stamp of 1,000,000,000 ns and nanoTime of 3,500,000,000 ns give
        // 2,500,000,000 ns, which is handed to nanosToMillisString.
        params.put("session_duration", nanosToMillisString(System.nanoTime() - SessionStartEvent.getSessionStartNanos()));
        addParams(params);
    }
}
