/*
 * Holds sync entries, each a GUID, a type and a last-modified time, bound from a reply's "result"
 * array.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.json.TypeMarker;

import java.util.Collections;
import java.util.List;

@TypeMarker
public final class SyncListResponse extends GsonBaseResponse {
    private final List<SyncEntry> result = Collections.emptyList();

    public List<SyncEntry> getResults() {
        // Read-only view; an absent "result" gives an empty list.
        return Collections.unmodifiableList(result);
    }

    @TypeMarker
    public static final class SyncEntry {
        public final String guid;
        public final String type;
        public final long lastModified;

        /**
         * Defaults stand for absent keys: empty strings and a time of 0.
         */
        public SyncEntry() {
            guid = "";
            type = "";
            lastModified = 0;
        }
    }
}
