/*
 * Sends a session-source event whose entries come from addSessionSource plus ver "1", and opts out
 * of the initial source through skipInitialSource.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public final class SessionSourceEvent extends BaseEvent {

    public SessionSourceEvent() {
        super("Session_Source");

        final Map<String, String> params = new HashMap<>();
        addSessionSource(params);
        // Put after addSessionSource, so "ver" is "1" even if that step wrote the same key.
        params.put("ver", "1");
        addCommonParams(params);
    }

    @Override
    boolean skipInitialSource() {
        return true;
    }
}
