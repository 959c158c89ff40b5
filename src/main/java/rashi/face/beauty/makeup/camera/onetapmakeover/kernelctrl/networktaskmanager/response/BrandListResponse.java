/*
 * Holds a brand list bound from a reply's "result" key through GsonBaseResponse. The fields are
 * final and preset to empty values, and those defaults stand wherever the JSON lacks a key.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.json.TypeMarker;

import java.util.Collections;
import java.util.List;

@TypeMarker
public final class BrandListResponse extends GsonBaseResponse {
    private final List<Brand> result = Collections.emptyList();

    /**
     * Wraps the list in a read-only view so callers cannot change it; with no "result" key the
     * empty default list is returned.
     */
    public List<Brand> getResults() {
        return Collections.unmodifiableList(result);
    }

    @TypeMarker
    public static class Brand {
        public final String brandId;
        public final String brandName;
        public final List<String> seevice;
        public final String description;
        public final boolean testbed;
        public final boolean production;

        /**
         * Gives every field a non-null default, so a brand entry missing keys still reads as empty
         * strings, an empty list and false flags.
         */
        public Brand() {
            brandId = "";
            brandName = "";
            seevice = Collections.emptyList();
            description = "";
            testbed = false;
            production = false;
        }
    }
}
