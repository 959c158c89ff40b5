/*
 * Holds a list of BannerContent bound from a reply's "result" key, defaulting to an empty list.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.json.TypeMarker;

import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent;

@TypeMarker
public class ObjectListResponse extends GsonBaseResponse {
    private final List<BannerContent> result = Collections.emptyList();

    public List<BannerContent> getResults() {
        // Returns the list itself, with no read-only view.
        return result;
    }
}
