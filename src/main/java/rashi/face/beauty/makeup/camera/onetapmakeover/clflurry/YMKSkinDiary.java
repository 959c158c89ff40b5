/*
 * Collects YMK_Skin_Diary parameters through a fluent SkinDiaryBuilder and sends them as one
 * event. operation picks the builder constructor, and each setter writes one key into the
 * builder's map and returns the builder. send wraps that map in a new event that adds the common
 * parameters. Page maps skin score categories to page names, and formatVendors turns a brand-count
 * map into the single text value sent as vendor_customer.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.BrandCount;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public class YMKSkinDiary extends BaseEvent {
    /**
     * Each constant pairs the text sent under "page" with one SkinCareDaily score category.
     */
    public enum Page {
        ALL("all", SkinCareDaily.Score.ALL),
        SPOTS("spots", SkinCareDaily.Score.SPOT),
        WRINKLES("wrinkles", SkinCareDaily.Score.WRINKLE),
        TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
        DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE),
        ACNE("acne", SkinCareDaily.Score.ACNE);

        /**
         * This field shadows Enum.name(); setPage sends this lowercase text, for example
         * "dark_circle", not the constant's name.
         */
        private final String name;
        private final SkinCareDaily.Score score;

        Page(@NonNull String name, @NonNull SkinCareDaily.Score score) {
            this.name = name;
            this.score = score;
        }

        @NonNull
        public static Page fromScore(@NonNull SkinCareDaily.Score score) {
            // A linear search over the six constants; the first whose score matches is returned,
            // and a score that no constant maps to falls through to ALL.
            for (Page page : values()) {
                if (page.score == score) {
                    return page;
                }
            }
            // Use ALL page as default selection
            return ALL;
        }
    }

    public static class SkinDiaryBuilder {
        /**
         * Starts with ver "6" and app_country. Setters overwrite an existing key, so when a setter
         * is called twice the last call wins.
         */
        @NonNull private final Map<String, String> params;

        public SkinDiaryBuilder() {
            params = new HashMap<>();
            params.put("ver", "6");
            params.put("app_country", RegionUtils.getCountryCode());
        }

        /**
         * Adds "operation" on top of the defaults. An empty operation uses the no-argument
         * constructor instead; see operation.
         */
        public SkinDiaryBuilder(@NonNull String operation) {
            // Runs the no-argument constructor first, so the version and country are always
            // present.
            this();
            params.put("operation", operation);
        }

        @NonNull
        public SkinDiaryBuilder setProductId(@NonNull String productId) {
            params.put("product_id", productId);
            return this;
        }

        @NonNull
        public SkinDiaryBuilder setNumItem(int size) {
            params.put("num_item", String.valueOf(size));
            return this;
        }

        @NonNull
        public SkinDiaryBuilder setShopCartShow(boolean show) {
            // Writes "yes" or "no" directly, while the acne setters below go through yesNo.
            params.put("shop_cart_show", show ? "yes" : "no");
            return this;
        }

        @NonNull
        public SkinDiaryBuilder setViewPast(boolean past) {
            params.put("view_past", past ? "yes" : "no");
            return this;
        }

        @NonNull
        public SkinDiaryBuilder setPage(@NonNull Page page) {
            params.put("page", page.name);
            return this;
        }

        @NonNull
        public SkinDiaryBuilder setBrand(@NonNull String brandId) {
            params.put("brand", brandId);
            return this;
        }

        @NonNull
        public SkinDiaryBuilder setAcneRingShow(boolean show) {
            params.put("acne_ring_show", yesNo(show));
            return this;
        }

        @NonNull
        public SkinDiaryBuilder setTookAcnePhotos(boolean took) {
            params.put("took_acne_photos", yesNo(took));
            return this;
        }

        @NonNull
        public SkinDiaryBuilder setVendorCustomer(@Nullable Map<String, BrandCount> vendorCustomerNumMap) {
            // A null or empty map formats to empty text, and then no vendor_customer key is added
            // at all.
            String vendorCustomer = formatVendors(vendorCustomerNumMap);
            if (!TextUtils.isEmpty(vendorCustomer)) {
                params.put("vendor_customer", vendorCustomer);
            }
            return this;
        }

        @NonNull
        public SkinDiaryBuilder setRoutineId(@NonNull String routineId) {
            params.put("routine_id", routineId);
            return this;
        }

        public void send() {
            // The builder keeps its map, so a second send on the same builder repeats every key
            // set so far.
            new YMKSkinDiary(params).send();
        }
    }

    private YMKSkinDiary(@NonNull Map<String, String> params) {
        super("YMK_Skin_Diary");
        addCommonParams(params);
    }

    /**
     * An empty operation gives a builder with no "operation" key at all.
     */
    @NonNull
    public static SkinDiaryBuilder operation(@NonNull String operation) {
        return TextUtils.isEmpty(operation) ? new SkinDiaryBuilder() : new SkinDiaryBuilder(operation);
    }

    @NonNull
    static String formatVendors(@Nullable Map<String, BrandCount> vendorCustomer) {
        StringBuilder sb = new StringBuilder();
        if (vendorCustomer == null) {
            return sb.toString();
        }

        for (String brand : vendorCustomer.keySet()) {
            final BrandCount brandCount = vendorCustomer.get(brand);

            // The separator goes before every entry except the first, so there is no leading or
            // trailing ", ".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // A null BrandCount still produces an entry, with an empty name and count around the
            // brand key.
            sb.append(brandCount != null ? brandCount.getName() : "");
            sb.append("^");
            sb.append(brand);
            sb.append(":");
            sb.append(brandCount != null ? brandCount.getCount() : "");
        }
        return sb.toString();
    }
}
