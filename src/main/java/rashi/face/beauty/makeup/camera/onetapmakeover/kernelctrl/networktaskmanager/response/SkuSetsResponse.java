/*
 * Lists SKU set entries that Gson fills reflectively, each with a guid stored as skuSetId, a type
 * and a last-modified time. getResult gives a read-only view of the list, which stays empty when
 * the reply has no result key.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.json.TypeMarker;

@TypeMarker
@SuppressWarnings("unused") // Deserialized by Gson reflectively.
public final class SkuSetsResponse extends GsonBaseResponse {

    public List<SkuSetEntry> getResult() {
        return Collections.unmodifiableList(result);
    }

    private final List<SkuSetEntry> result = Collections.emptyList();

    @TypeMarker
    @SuppressWarnings("unused") // Deserialized by Gson reflectively.
    public static final class SkuSetEntry {
        SkuSetEntry() {
            skuSetId = "";
            type = "";
            lastModified = 0L;
        }

        @SerializedName("guid")
        public final String skuSetId;

        public final String type;

        public final Long lastModified;
    }
}
