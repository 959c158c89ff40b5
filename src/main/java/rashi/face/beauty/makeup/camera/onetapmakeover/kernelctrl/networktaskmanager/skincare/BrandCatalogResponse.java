/*
 * Gson model of a brand catalog: a list of brands, each with a last-modified value, a default flag
 * and product references with their own last-modified values. The no-argument constructors set
 * fallback values that remain when the JSON omits a key. A JSON null replaces them, which the list
 * getters guard against.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.json.TypeMarker;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;

@TypeMarker
public final class BrandCatalogResponse extends GsonBaseResponse {
    private final String message;
    private final List<BrandItem> brandIds;

    public BrandCatalogResponse() {
        this.message = "";
        this.brandIds = Collections.emptyList();
    }

    @TypeMarker
    public static final class BrandItem {
        private final String brandId;
        private final long lastModified;
        private final List<ProductRef> products;
        /**
         * Read from the JSON key def.
         */
        @SerializedName("def")
        private final boolean isDefault;

        BrandItem() {
            this.brandId = "";
            this.lastModified = 0;
            this.products = Collections.emptyList();
            this.isDefault = false;
        }

        public String getBrandId() {
            return brandId;
        }

        public long getLastModified() {
            return lastModified;
        }

        public List<ProductRef> getProducts() {
            // A JSON null can overwrite the empty-list default, so null is turned back into an
            // empty list; the returned view cannot be modified.
            return this.products != null ? Collections.unmodifiableList(this.products) : Collections.emptyList();
        }

        public boolean isDefault() {
            return isDefault;
        }
    }

    @TypeMarker
    public static final class ProductRef {
        private final String productId;
        private final long lastModified;

        ProductRef() {
            this.productId = "";
            this.lastModified = 0;
        }

        public String getProductId() {
            return productId;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    public List<BrandItem> getBrands() {
        // Same null guard as getProducts, so callers never receive null.
        return this.brandIds != null ? Collections.unmodifiableList(this.brandIds) : Collections.emptyList();
    }
}
