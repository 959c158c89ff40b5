/*
 * Hands out notification ids from a counter kept in the "PushIds" preferences, so ids keep rising
 * across restarts.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.push;

import com.pf.common.utility.PreferencesWrapper;

public class PushIdGenerator {
    private static final PreferencesWrapper idStore = new PreferencesWrapper("PushIds");

    public static int nextId() {
        // With nothing stored yet the first id is 0 + 1 = 1.
        final int nextId = 1 + idStore.getInt("KEY_LAST_ID", 0);
        // Start over at 1 once the counter overflows
        final int actualId = nextId > 0 ? nextId : 1;
        idStore.putInt("KEY_LAST_ID", actualId);

        return actualId;
    }
}
