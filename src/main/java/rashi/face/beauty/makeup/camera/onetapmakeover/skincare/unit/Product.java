/*
 * Holds one immutable skincare product: display text, links, prices, flags, badges, an inclusive
 * age range and per-defect score ranges. A product is built in one of three ways. It can come from
 * a server ProductEntry, after a check that the payload is present and carries the same ID. It can
 * come from a SkinCareDaily.Product, in which case it has no defects. Or it can be a copy of
 * another product tagged with a major type other than NONE. Callers test fit with isAgeEligible,
 * findDefect and Range.contains.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.pf.common.base.Preconditions2;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.skincare.ProductListResponse;

public final class Product {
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
    private final float originalPrice;
    private final String formattedOriginalPrice;
    private final float sellingPrice;
    private final String formattedSellingPrice;
    private final boolean soldOut;
    private final boolean buyable;
    private final boolean priceDisplayed;
    private final String titleOfDetailUrl;
    private final String iconTypeOfDetailUrl;
    private final String productDetailUrl;
    private final List<String> badges;

    private final int minAge, maxAge;

    /**
     * Maps a defect type to its accepted score range; empty when the response had no scores, and
     * ACNE never appears because toDefectMap has no branch for it.
     */
    private final Map<Type, Range> defects;
    /**
     * NONE unless the product came through the copy constructor, which demands a real type.
     */
    private final Type majorType;

    /**
     * Throws if the payload or its product ID is null, or if the two IDs differ.
     */
    static Product fromResponse(ProductListResponse.ProductEntry response) {
        return new Product(response);
    }

    private Product(ProductListResponse.ProductEntry response) {
        ProductListResponse.ProductItem payload = Preconditions2.checkNotNull(response.getPayload());
        this.productId = Preconditions2.checkNotNull(payload.getProductId());
        // The entry ID and payload ID must match; an entry "a1" with payload "a2" fails with
        // IllegalArgumentException.
        if (!this.productId.equals(response.getProductId())) {
            throw new IllegalArgumentException("Server respond wrong ID. id=" + response.getProductId() + ", payloadId=" + productId);
        }

        // Missing strings become "", so products built from a response never return null from
        // these getters.
        this.routineId = Strings.nullToEmpty(payload.getRoutineId());
        this.productName = Strings.nullToEmpty(payload.getProductName());
        this.productDesc = Strings.nullToEmpty(payload.getProductDesc());
        this.brandName = Strings.nullToEmpty(payload.getBrandName());
        this.brandImageUrl = Strings.nullToEmpty(payload.getBrandImageUrl());
        this.imageUrl = Strings.nullToEmpty(payload.getImageUrl());
        this.detailUrl = Strings.nullToEmpty(payload.getDetailUrl());
        this.postUrl = Strings.nullToEmpty(payload.getPostUrl());
        this.findStoreUrl = Strings.nullToEmpty(payload.getFindStoreUrl());
        this.originalPrice = payload.getOriginalPrice();
        this.formattedOriginalPrice = Strings.nullToEmpty(payload.getFormattedOriginalPrice());
        this.sellingPrice = payload.getSellingPrice();
        this.formattedSellingPrice = Strings.nullToEmpty(payload.getFormattedSellingPrice());
        this.soldOut = payload.isSoldOut();
        this.buyable = payload.isBuyable();
        this.priceDisplayed = payload.isPriceDisplayed();
        this.titleOfDetailUrl = Strings.nullToEmpty(payload.getTitleOfProductDetailUrl());
        this.iconTypeOfDetailUrl = Strings.nullToEmpty(payload.getIconTypeOfProductDetailUrl());
        this.productDetailUrl = Strings.nullToEmpty(payload.getProductDetailUrl());
        // The badge list is copied into an immutable list, so later changes to the payload's list
        // do not show here.
        this.badges = ImmutableList.copyOf(payload.getBadges());
        this.minAge = payload.getMinAge();
        this.maxAge = payload.getMaxAge();

        this.defects = toDefectMap(payload.getSkinCareScore());
        this.majorType = Type.NONE;
    }

    /**
     * Copies every field of another product and adds a major type; the badge list and defect map
     * are the same instances as the source's.
     */
    Product(Product of, Type majorType) {
        Preconditions2.checkNotNull(of);
        this.routineId = of.routineId;
        this.productId = of.productId;
        this.productName = of.productName;
        this.productDesc = of.productDesc;
        this.brandName = of.brandName;
        this.brandImageUrl = of.brandImageUrl;
        this.imageUrl = of.imageUrl;
        this.detailUrl = of.detailUrl;
        this.postUrl = of.postUrl;
        this.findStoreUrl = of.findStoreUrl;
        this.originalPrice = of.originalPrice;
        this.formattedOriginalPrice = of.formattedOriginalPrice;
        this.sellingPrice = of.sellingPrice;
        this.formattedSellingPrice = of.formattedSellingPrice;
        this.soldOut = of.soldOut;
        this.buyable = of.buyable;
        this.priceDisplayed = of.priceDisplayed;
        this.titleOfDetailUrl = of.titleOfDetailUrl;
        this.iconTypeOfDetailUrl = of.iconTypeOfDetailUrl;
        this.productDetailUrl = of.productDetailUrl;
        this.badges = of.badges;
        this.minAge = of.minAge;
        this.maxAge = of.maxAge;
        this.defects = of.defects;
        this.majorType = requireMajorType(majorType);
    }

    /**
     * Strings are taken as they come, without the null-to-empty step; the product gets no defect
     * ranges and major type NONE.
     */
    public Product(SkinCareDaily.Product of) {
        this.routineId = of.routineId;
        this.productId = of.productId;
        this.productName = of.productName;
        this.productDesc = of.productDesc;
        this.brandName = of.brandName;
        this.brandImageUrl = of.brandImageUrl;
        this.imageUrl = of.imageUrl;
        this.detailUrl = of.detailUrl;
        this.postUrl = of.postUrl;
        this.findStoreUrl = of.findStoreUrl;
        this.originalPrice = of.originalPrice;
        this.formattedOriginalPrice = of.formattedOriginalPrice;
        this.sellingPrice = of.sellingPrice;
        this.formattedSellingPrice = of.formattedSellingPrice;
        this.soldOut = of.isSoldOut;
        this.buyable = of.isBuyable;
        this.priceDisplayed = of.isPriceDisplayed;
        this.titleOfDetailUrl = of.titleOfProductDetailUrl;
        this.iconTypeOfDetailUrl = of.iconTypeOfProductDetailUrl;
        this.productDetailUrl = of.productDetailUrl;
        this.badges = of.badges;
        this.minAge = of.minAge;
        this.maxAge = of.maxAge;
        this.defects = Collections.emptyMap();
        this.majorType = Type.NONE;
    }

    private static Type requireMajorType(Type majorType) {
        // Rejects both null and NONE, so a copied product always carries a concrete type.
        Preconditions.checkArgument(Preconditions2.checkNotNull(majorType) != Type.NONE, "majorType can't be NONE.");
        return majorType;
    }

    @SuppressWarnings("ConstantConditions")
    private static Map<Type, Range> toDefectMap(ProductListResponse.SkinCareScores response) {
        // A null score block yields an empty map rather than null.
        if (response == null) return Collections.emptyMap();
        final ImmutableMap.Builder<Type, Range> map = ImmutableMap.builder();

        // Each category is added only when the server sent a range for it, and at most once, so
        // the builder never sees a duplicate key.
        if (response.getSpot() != null) map.put(Type.SPOT, new Range(response.getSpot()));
        if (response.getWrinkle() != null) map.put(Type.WRINKLE, new Range(response.getWrinkle()));
        if (response.getTexture() != null) map.put(Type.TEXTURE, new Range(response.getTexture()));
        if (response.getDarkCircle() != null)
            map.put(Type.DARK_CIRCLE, new Range(response.getDarkCircle()));

        return map.build();
    }

    public String getRoutineId() {
        return routineId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getBrandImageUrl() {
        return brandImageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getFindStoreUrl() {
        return findStoreUrl;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public boolean isSoldOut() {
        return soldOut;
    }

    public boolean isBuyable() {
        return buyable;
    }

    /**
     * Both bounds are inclusive: with minAge 18 and maxAge 30, ages 18 and 30 pass and 31 fails;
     * if minAge exceeds maxAge, no age passes.
     */
    public boolean isAgeEligible(int age) {
        return minAge <= age && age <= maxAge;
    }

    public Type getMajorType() {
        return majorType;
    }

    public Map<Type, Range> getDefects() {
        return defects;
    }

    /**
     * Absent when the product has no range for that type; a null type is rejected.
     */
    public Optional<Range> findDefect(Type type) {
        return defects.containsKey(Preconditions2.checkNotNull(type)) ? Optional.of(Preconditions2.checkNotNull(defects.get(type))) : Optional.<Range>absent();
    }

    public enum Type {
        NONE, SPOT, WRINKLE, TEXTURE, DARK_CIRCLE, ACNE
    }

    /**
     * Inclusive score bounds from the server; min 20 and max 60 contain 20 and 60 but not 61.
     */
    public static final class Range {
        public final int min, max;

        Range(ProductListResponse.ScoreRange response) {
            this.min = response.getMinScore();
            this.max = response.getMaxScore();
        }

        public boolean contains(int score) {
            return min <= score && score <= max;
        }
    }
}
