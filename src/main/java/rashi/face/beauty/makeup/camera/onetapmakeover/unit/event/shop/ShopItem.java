/*
 * Immutable record of one shop entry: an id, image and link URLs for the inplace and not-inplace
 * cases, a placement string and an inplace flag. Instances come from ShopItemBuilder, or from Gson
 * reading the cached item list through the private no-argument constructor. The two paths differ
 * in defaults: the constructor fills every string with an empty value, while builder fields that
 * are never set stay null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop;

import com.pf.common.json.TypeMarker;

@TypeMarker
public class ShopItem {

    private final String guid;
    private final String actionImageURL;
    private final String thumbnailURL;
    private final String actionLink;
    private final String promotionPlace;
    private final boolean inplace;
    private final String notInplaceActionImageURL;
    private final String notInplaceActionLink;

    /**
     * Gson uses this no-argument constructor when parsing, then writes the final fields by
     * reflection. Any key missing from the JSON keeps the empty default set here, and a missing
     * inplace key reads as false.
     */
    private ShopItem() {
        guid = "";
        actionImageURL = "";
        thumbnailURL = "";
        actionLink = "";
        promotionPlace = "";
        inplace = false;
        notInplaceActionImageURL = "";
        notInplaceActionLink = "";
    }

    /**
     * Copies every builder field as is, including null for any setter that was never called. The
     * guid is the only value the builder requires up front.
     */
    private ShopItem(ShopItemBuilder builder) {
        guid = builder.guid;
        actionImageURL = builder.actionImageURL;
        thumbnailURL = builder.thumbnailURL;
        actionLink = builder.actionLink;
        promotionPlace = builder.promotionPlace;
        inplace = builder.inplace;
        notInplaceActionImageURL = builder.notInplaceActionImageURL;
        notInplaceActionLink = builder.notInplaceActionLink;
    }

    public String getGuid() {
        return guid;
    }

    public String getActionImageURL() {
        return actionImageURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public String getActionLink() {
        return actionLink;
    }

    public String getPromotionPlace() {
        return promotionPlace;
    }

    public boolean isInplace() {
        return inplace;
    }

    public String getNotInplaceActionImageURL() {
        return notInplaceActionImageURL;
    }

    public String getNotInplaceActionLink() {
        return notInplaceActionLink;
    }

    public enum PromotionPlace {
        /**
         * Each constant carries a label returned by getTypeName. The item's promotionPlace field
         * is a plain String, so nothing in this class checks it against these constants.
         */
        PROMOTE_NATURAL("Makeup Cam/Nature"), PROMOTE_COSTUME("Costume");

        private final String typeName;

        PromotionPlace(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    /**
     * Mutable builder without synchronization. Each setter returns the same builder for chaining,
     * and every build call makes a new item from the values current at that moment.
     */
    public static final class ShopItemBuilder {
        private final String guid;
        private String actionImageURL;
        private String thumbnailURL;
        private String actionLink;
        private String promotionPlace;
        private boolean inplace;
        private String notInplaceActionImageURL;
        private String notInplaceActionLink;

        public ShopItemBuilder(String guid) {
            this.guid = guid;
        }

        public ShopItemBuilder setActionImageURL(String actionImageURL) {
            this.actionImageURL = actionImageURL;
            return this;
        }

        public ShopItemBuilder setThumbnailURL(String thumbnailURL) {
            this.thumbnailURL = thumbnailURL;
            return this;
        }

        public ShopItemBuilder setActionLink(String actionLink) {
            this.actionLink = actionLink;
            return this;
        }

        public ShopItemBuilder setPromotionPlace(String promotionPlace) {
            this.promotionPlace = promotionPlace;
            return this;
        }

        public ShopItemBuilder setInplace(boolean inplace) {
            this.inplace = inplace;
            return this;
        }

        public ShopItemBuilder setNotInplaceActionImageURL(String notInplaceActionImageURL) {
            this.notInplaceActionImageURL = notInplaceActionImageURL;
            return this;
        }

        public ShopItemBuilder setNotInplaceActionLink(String notInplaceActionLink) {
            this.notInplaceActionLink = notInplaceActionLink;
            return this;
        }

        public ShopItem build() {
            return new ShopItem(this);
        }
    }

}
