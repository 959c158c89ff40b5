/*
 * Gson model of a brand details response. Each entry pairs a brand id and last-modified value with
 * a payload holding the brand's name and image. Fallbacks from the no-argument constructors fill
 * in keys the JSON leaves out.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare;

import java.util.Collections;
import java.util.List;

import com.pf.common.json.TypeMarker;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;

@TypeMarker
public final class BrandListResponse extends GsonBaseResponse {
    private final List<BrandEntry> brandIds;

    public BrandListResponse() {
        brandIds = Collections.emptyList();
    }

    public BrandListResponse(final List<BrandEntry> brandIds) {
        // Keeps the caller's list reference; getBrands wraps it in a read-only view, so later
        // changes the caller makes to that list still show through.
        this.brandIds = brandIds;
    }

    @TypeMarker
    public static final class BrandInfo {
        private final String brandId;
        private final String brandName;
        private final String brandImage;

        BrandInfo() {
            this.brandId = "";
            this.brandName = "";
            this.brandImage = "";
        }

        public String getBrandId() {
            return brandId;
        }

        public String getBrandName() {
            return brandName;
        }

        public String getBrandImage() {
            return brandImage;
        }
    }

    @TypeMarker
    public static final class BrandEntry {
        private final String brandId;
        private final BrandInfo payload;
        private final long lastModified;

        BrandEntry() {
            this.brandId = "";
            // A missing payload key leaves this non-null BrandInfo with empty strings, so
            // getPayload returns null only if the JSON sets the payload to null.
            this.payload = new BrandInfo();
            this.lastModified = 0;
        }

        public String getBrandId() {
            return brandId;
        }

        public BrandInfo getPayload() {
            return payload;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    public List<BrandEntry> getBrands() {
        return this.brandIds != null ? Collections.unmodifiableList(this.brandIds) : Collections.emptyList();
    }
}
