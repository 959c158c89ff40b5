/*
 * Gson model of the skincare status response, carrying one last-modified value that stays 0 when
 * the JSON omits it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare;

import com.pf.common.json.TypeMarker;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;

@TypeMarker
public final class SkincareListResponse extends GsonBaseResponse {
    private final long skincareListLastModified;

    public SkincareListResponse() {
        this.skincareListLastModified = 0;
    }

    public long getSkincareListLastModified() {
        return this.skincareListLastModified;
    }
}
