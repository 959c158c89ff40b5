/*
 * Holds one URL bound from a reply's "url" key, with "" as the default when that key is absent.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.json.TypeMarker;

@TypeMarker
public class UrlResponse extends GsonBaseResponse {
    private final String url;

    public UrlResponse() {
        url = "";
    }

    public String getUrl() {
        return url;
    }
}
