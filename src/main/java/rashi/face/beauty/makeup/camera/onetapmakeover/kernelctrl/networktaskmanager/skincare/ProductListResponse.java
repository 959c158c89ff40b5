/*
 * Gson model of a product details response. Each entry pairs a product id and last-modified value
 * with a payload describing the product: names, image and link URLs, numeric and formatted prices,
 * availability flags, badges, an age range and per-concern skin score ranges. The no-argument
 * constructors supply fallbacks for any key the JSON omits. A JSON null replaces a fallback, and
 * only the list getters guard against that.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.json.TypeMarker;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;

@TypeMarker
public final class ProductListResponse extends GsonBaseResponse {

    private final List<ProductEntry> productIds;

    public ProductListResponse() {
        this.productIds = Collections.emptyList();
    }

    /**
     * Stores the given list reference; getProductIds exposes it only through a read-only view.
     */
    public ProductListResponse(final List<ProductEntry> productIds) {
        this.productIds = productIds;
    }

    @TypeMarker
    public static final class ScoreRange {
        private final int minScore;
        private final int maxScore;

        ScoreRange() {
            this.minScore = 0;
            // A range object that is present but lacks its bounds spans 0 to 100.
            this.maxScore = 100;
        }

        public int getMinScore() {
            return minScore;
        }

        public int getMaxScore() {
            return maxScore;
        }
    }

    @TypeMarker
    public static final class SkinCareScores {
        /**
         * The four concern ranges are read from the upper-case keys SPOT, WRINKLE, TEXTURE and
         * DARK_CIRCLE.
         */
        @SerializedName("SPOT")
        private final ScoreRange spot;

        @SerializedName("WRINKLE")
        private final ScoreRange wrinkle;

        @SerializedName("TEXTURE")
        private final ScoreRange texture;

        @SerializedName("DARK_CIRCLE")
        private final ScoreRange darkCircle;

        SkinCareScores() {
            // A concern missing from the JSON stays null, so these getters can return null even
            // when the scores object itself exists.
            this.spot = null;
            this.wrinkle = null;
            this.texture = null;
            this.darkCircle = null;
        }

        public ScoreRange getSpot() {
            return spot;
        }

        public ScoreRange getWrinkle() {
            return wrinkle;
        }

        public ScoreRange getTexture() {
            return texture;
        }

        public ScoreRange getDarkCircle() {
            return darkCircle;
        }
    }

    @TypeMarker
    public static final class ProductItem {
        private final String routineId;
        private final String productId;
        private final String productName;
        private final String productDesc;
        private final String brandName;

        private final String brandImageUrl;
        private final String imageUrl;
        private final String detailUrl;
        private final String postUrl;
        private final String findStoreUrl;

        /**
         * Prices arrive both as floats and as preformatted strings; each is read on its own, and
         * nothing here keeps the two in step.
         */
        private final float originalPrice;
        private final String formattedOriginalPrice;
        private final float sellingPrice;
        private final String formattedSellingPrice;
        private final boolean isSoldOut;
        private final boolean isBuyable;
        private final boolean isPriceDisplayed;

        private final String titleOfProductDetailUrl;

        /**
         * The JSON key ends in lowercase url, unlike the field name, so this mapping has to match
         * that key exactly.
         */
        @SerializedName("iconTypeOfProductDetailurl")
        private final String iconTypeOfProductDetailUrl;

        private final String productDetailUrl;
        private final List<String> badges;
        private final int minAge;
        private final int maxAge;
        private final SkinCareScores skinCareScore;

        ProductItem() {
            this.routineId = "";
            this.productId = "";
            this.productName = "";
            this.productDesc = "";
            this.brandName = "";

            this.brandImageUrl = "";
            this.imageUrl = "";
            this.detailUrl = "";
            this.postUrl = "";
            this.findStoreUrl = "";

            this.originalPrice = 0;
            this.formattedOriginalPrice = "";
            this.sellingPrice = 0;
            this.formattedSellingPrice = "";
            // With no availability keys, a product reads as sold out, not buyable and without a
            // displayed price.
            this.isSoldOut = true;
            this.isBuyable = false;
            this.isPriceDisplayed = false;

            this.titleOfProductDetailUrl = "";
            this.iconTypeOfProductDetailUrl = "";
            this.productDetailUrl = "";
            this.badges = Collections.emptyList();
            this.minAge = 0;
            // Missing age keys give the range 0 to Integer.MAX_VALUE, which admits any age.
            this.maxAge = Integer.MAX_VALUE;
            // A missing skinCareScore key yields a scores object whose four ranges are all null,
            // not a null object.
            this.skinCareScore = new SkinCareScores();
        }

        public String getRoutineId() {
            return this.routineId;
        }

        public String getProductId() {
            return this.productId;
        }

        public String getProductName() {
            return this.productName;
        }

        public String getProductDesc() {
            return this.productDesc;
        }

        public String getBrandName() {
            return this.brandName;
        }

        public String getBrandImageUrl() {
            return this.brandImageUrl;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }

        public String getDetailUrl() {
            return this.detailUrl;
        }

        public String getPostUrl() {
            return this.postUrl;
        }

        public String getFindStoreUrl() {
            return this.findStoreUrl;
        }

        public float getOriginalPrice() {
            return this.originalPrice;
        }

        public String getFormattedOriginalPrice() {
            return this.formattedOriginalPrice;
        }

        public float getSellingPrice() {
            return this.sellingPrice;
        }

        public String getFormattedSellingPrice() {
            return this.formattedSellingPrice;
        }

        public boolean isSoldOut() {
            return this.isSoldOut;
        }

        public boolean isBuyable() {
            return this.isBuyable;
        }

        public boolean isPriceDisplayed() {
            return this.isPriceDisplayed;
        }

        public String getTitleOfProductDetailUrl() {
            return this.titleOfProductDetailUrl;
        }

        public String getIconTypeOfProductDetailUrl() {
            return this.iconTypeOfProductDetailUrl;
        }

        public String getProductDetailUrl() {
            return this.productDetailUrl;
        }

        public List<String> getBadges() {
            // Guards against a JSON null badges value; the returned view cannot be modified.
            return this.badges != null ? Collections.unmodifiableList(this.badges) : Collections.emptyList();
        }

        public int getMinAge() {
            return minAge;
        }

        public int getMaxAge() {
            return maxAge;
        }

        public SkinCareScores getSkinCareScore() {
            return skinCareScore;
        }
    }

    @TypeMarker
    public static final class ProductEntry {
        private final String productId;
        private final ProductItem payload;
        private final long lastModified;

        ProductEntry() {
            this.productId = "";
            // A missing payload key leaves this default ProductItem, which reads as sold out and
            // not buyable.
            this.payload = new ProductItem();
            this.lastModified = 0;
        }

        public String getProductId() {
            return productId;
        }

        public ProductItem getPayload() {
            return payload;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    public List<ProductEntry> getProductIds() {
        // Returns an empty list when the stored list is null, either because the JSON held null
        // for this field or because the list constructor was given null.
        return this.productIds != null ? Collections.unmodifiableList(this.productIds) : Collections.emptyList();
    }
}
