/*
 * Describes a SKU: identifiers, name, brand, links, date range, images and try, reviewer and
 * rating counters, with nested models for SKU items, metadata, promotions and a type, category and
 * brand hierarchy. SkuInfo extends it with locale, post, rating, naming and metadata fields. The
 * text getters turn the nullable Long counters into short display labels through formatCount, and
 * getTriedCountText inserts that label into a localized string resource.
 */
package com.torletro.beautycircle.model;

import android.content.Context;
import android.net.Uri;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.renvivel.model.Model;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class Sku extends Model {
    public static final String
        EYELASHES = "eyelashes",
        EYE_LINE = "eye_line",
        EYE_BROW = "eye_brow",
        SKIN_TONER = "skin_toner",
        EYE_SHADOW = "eye_shadow",
        FACE_CONTOUR_PATTERN = "face_contour_pattern",
        HAIR_DYE = "hair_dye",
        LIPSTICK = "lipstick",
        BLUSH = "blush",
        MASCARA = "mascara";

    public static class SkuId extends Model {
        public long id;
        public String exSkuId;
    }

    public static class SkuItem extends Model {
        public String guid;
        public String nameS;
        public String nameL;
        public ArrayList<String> colors;
        public Uri imgUrl;
        public Uri imgOri;
        public Uri buyLink;
        public Uri tryLink;
        public Uri infoLink;
        public Uri storeLink;
        public Uri conLink;

        /**
         * Parses the first color entry with a # prefix, so FF0000 is parsed as #FF0000; a null
         * list gives null, and an empty list or a parse failure is logged and also gives null.
         */
        public Integer getFirstColor() {
            Integer color = null;
            try {
                if (colors == null) return null;
                color = DisplayUtils.parseColor("#" + colors.get(0));
            } catch (IllegalArgumentException | NullPointerException | IndexOutOfBoundsException e) {
                Log.e(e);
            }
            return color;
        }
    }

    public static class MetaData extends Model implements SerializedAsString {
        public String skuName;
        public String skuLongName;
        public ArrayList<SkuItem> skuItems;
        public String description;
        public String vendor;
        public Long cmsId;
        public ArrayList<Promotion> promotion;
    }

    public static class Promotion extends Model {
        public Uri img720;
        public Uri img1080;
        public Uri page;
    }

    public long id;
    public String exSkuId;
    public String skuName;
    public String brandName;
    public String detailLink;
    public String tryLink;

    public Date startDate;
    public Date endDate;
    public Uri imgURL;
    public Uri imgOri;

    public Long totalTryCount;
    public Long tryCount;
    public Long reviewerCount;
    public Long ratingCount;

    public static class Category extends Model {
        public ArrayList<Brand> brandList;
        public String category;
    }

    public static class Brand extends Model {
        public String brand;
    }

    public static class Type extends Model {
        public ArrayList<Category> categoryList;
        public String type;
    }

    /**
     * Inherits every Sku field and counter getter, adding locale, post and rating state, naming
     * fields and metadata.
     */
    public static class SkuInfo extends Sku {
        public String locale;
        public Long postCount;
        public Long curPostId;
        public Integer curRating;
        public String typeName;
        public String categoryName;
        public String codeName;
        public MetaData metadata;
        public Uri defaultImg;
        public Long userId;
    }

    /**
     * Fills the bc_product_list_tried_count_string resource with the getTryCountText label,
     * formatting under Locale.US rather than the device locale.
     */
    public String getTriedCountText(Context context) {
        return String.format(Locale.US, context.getString(R.string.bc_product_list_tried_count_string),
                getTryCountText());
    }

    public String getTryCountText() {
        // Prefers totalTryCount and falls back to tryCount only when the total is null.
        final Long count = totalTryCount == null ? tryCount : totalTryCount;
        return formatCount(count);
    }

    public String getReviewerCountText() {
        return formatCount(reviewerCount);
    }

    /**
     * Null gives 0; below 1000 the plain number, negatives included, e.g. 999; below a million
     * whole thousands, truncated, so 1500 gives 1K and 999999 gives 999K; below a billion one
     * grouped decimal, so 2345678 gives 2.3M; beyond that 1500000000 gives 1.5B.
     */
    private String formatCount(Long count) {
        if (count == null) {
            return "0";
        } else {
            if (count < 1000L) {
                return count.toString();
            } else if (count < 1000000L) {
                return count/1000L + "K";
            } else if (count < 1000000000L) {
                // Division runs in float, so the fractional part survives for the one-decimal
                // format.
                return String.format(Locale.US, "%,.1fM", count/1000.0f/1000);
            } else {
                return String.format(Locale.US, "%,.1fB", count/1000.0f/1000/1000);
            }
        }
    }

    @Override
    public Long getTimestamp() {
        return id;
    }

    private static final Collection<PromisedTask<?, ?, NetworkProduct.ListSkuTypeResult>> pendingTasks = new ArrayList<>();
    private static NetworkProduct.ListSkuTypeResult cachedSkuTypeResult;
}
