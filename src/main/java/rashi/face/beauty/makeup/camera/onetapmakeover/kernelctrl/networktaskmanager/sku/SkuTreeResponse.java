/*
 * Gson model for the SKU tree reply, holding a list of SKU GUIDs with their last-modified times.
 * The no-argument constructors give each field a default: an empty list, empty strings and -1.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.sku;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.json.TypeMarker;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;

/**
 * Response of getSkuTree api
 */
@TypeMarker
public class SkuTreeResponse extends GsonBaseResponse {
    private final List<SkuItem> skus = Collections.emptyList();
    private final String message;

    SkuTreeResponse() {
        message = "";
    }

    public List<SkuItem> getSkus() {
        return skus;
    }

    @TypeMarker
    public static final class SkuItem {
        /**
         * The JSON key skuGUID is mapped onto the skuGuid field.
         */
        @SerializedName("skuGUID")
        private final String skuGuid;
        /**
         * -1 is the default set by the no-argument constructor.
         */
        private final long lastModified;

        SkuItem() {
            skuGuid = "";
            lastModified = -1L;
        }

        public String getSkuGuid() {
            return skuGuid;
        }
        public long getLastModified() {
            return lastModified;
        }
    }
}
