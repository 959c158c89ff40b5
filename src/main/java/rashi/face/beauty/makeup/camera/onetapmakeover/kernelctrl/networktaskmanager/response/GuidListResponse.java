/*
 * Carries a list of GUID strings and hands it out read-only.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.json.TypeMarker;

@TypeMarker
public class GuidListResponse
        extends GsonBaseResponse
{
    private final String message = "";
    private final List<String> guids = Collections.emptyList();

    public List<String> getGuids()
    {
        // A null list yields an empty list; otherwise callers get an unmodifiable view, so they
        // cannot change the stored list through it.
        return guids != null ? Collections.unmodifiableList(guids) : Collections.<String>emptyList();
    }
}
