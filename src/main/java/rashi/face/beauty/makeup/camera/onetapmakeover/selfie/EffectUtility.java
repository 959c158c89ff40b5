/*
 * Maps effect groups and positions to asset paths for preview thumbnails and live adjustment
 * files. The thumbnail and live lists are parallel: index 0 is scenery, 1 filter, 2 food and 3
 * artistic, and each group has the same length in both. The two URL-list methods flatten the
 * groups in group-then-effect order, so a position in one list matches the same effect in the
 * other. The region is read once when the class loads, so a later locale change does not switch
 * thumbnail folders.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.selfie;

import com.pf.common.utility.Locales;

import java.util.ArrayList;

public class EffectUtility {
    /**
     * Entry 0 is the untouched look; it lines up with "NATURAL" at entry 0 of filterLive.
     */
    private static String[] filterThumbs = new String[]{
            "Original.jpg",
            "Candy.jpg",
            "Aesthetic.jpg",
            "Gentle.jpg",
            "Cool.jpg",
            "Retro.jpg",
            "Forest.jpg",
            "Fresh.jpg",
            "Elegant.jpg",
            "Softlight.jpg",
            "Vintage.jpg",
            "BlackWhite.jpg",
            "Red.jpg",
            "Warm.jpg",
            "Light.jpg"
    };

    private static String[] artisticThumbs = new String[]{
            "artistic_orchid.jpg",
            "artistic_newage.jpg",
            "artistic_crescent.jpg",
            "artistic_gloom.jpg",
            "artistic_hippie.jpg",
            "artistic_coffee.jpg",
            "artistic_nostalgia.jpg",
            "artistic_modern.jpg",
            "artistic_matrix.jpg",
            "artistic_memory.jpg",
            "artistic_noir.jpg",
            "artistic_ochre.jpg"
    };
    private static String[] foodThumbs = new String[]{
            "food_cake.jpg",
            "food_savory.jpg",
            "food_cuisine.jpg",
            "food_teatime.jpg",
            "food_redscale.jpg",
            "food_feast.jpg",
            "food_divine.jpg",
            "food_hazel.jpg",
            "food_smoked.jpg",
            "food_flavorful.jpg",
            "food_tempting.jpg",
            "food_past.jpg"
    };
    private static String[] sceneryThumbs = new String[]{
            "scenery_film.jpg",
            "scenery_london.jpg",
            "scenery_spring.jpg",
            "scenery_autumn.jpg",
            "scenery_zephyr.jpg",
            "scenery_process.jpg",
            "scenery_tinted.jpg",
            "scenery_crystal.jpg",
            "scenery_verdant.jpg",
            "scenery_ancient.jpg",
            "scenery_dawn.jpg",
            "scenery_dusk.jpg"
    };

    /**
     * "NATURAL" is not a file name; getLiveUrl passes it through without the asset prefix.
     */
    private static String[] filterLive = new String[]{
            "NATURAL",
            "Candy.pdadj",
            "Aesthetic.pdadj",
            "Gentle.pdadj",
            "Cool.pdadj",
            "Retro.pdadj",
            "Forest.pdadj",
            "Fresh.pdadj",
            "Elegant.pdadj",
            "Softlight.pdadj",
            "Vintage.pdadj",
            "BlackWhite.pdadj",
            "Red.pdadj",
            "Warm.pdadj",
            "Light.pdadj"
    };

    private static String[] artisticLive = new String[]{
            "artistic_orchid.pdadj",
            "artistic_newage.pdadj",
            "artistic_crescent.pdadj",
            "artistic_gloom.pdadj",
            "artistic_hippie.pdadj",
            "artistic_coffee.pdadj",
            "artistic_nostalgia.pdadj",
            "artistic_modern.pdadj",
            "artistic_matrix.pdadj",
            "artistic_memory.pdadj",
            "artistic_noir.pdadj",
            "artistic_ochre.pdadj"
    };
    private static String[] foodLive = new String[]{
            "food_cake.pdadj",
            "food_savory.pdadj",
            "food_cuisine.pdadj",
            "food_teatime.pdadj",
            "food_redscale.pdadj",
            "food_feast.pdadj",
            "food_divine.pdadj",
            "food_hazel.pdadj",
            "food_smoked.pdadj",
            "food_flavorful.pdadj",
            "food_tempting.pdadj",
            "food_past.pdadj"
    };
    private static String[] sceneryLive = new String[]{
            "scenery_film.pdadj",
            "scenery_london.pdadj",
            "scenery_spring.pdadj",
            "scenery_autumn.pdadj",
            "scenery_zephyr.pdadj",
            "scenery_process.pdadj",
            "scenery_tinted.pdadj",
            "scenery_crystal.pdadj",
            "scenery_verdant.pdadj",
            "scenery_ancient.pdadj",
            "scenery_dawn.pdadj",
            "scenery_dusk.pdadj"
    };

    /**
     * The position in these lists is the groupIndex taken by getThumbnailUrl and getLiveUrl.
     */
    private static ArrayList<String[]> thumbnailGroups = null;
    private static ArrayList<String[]> liveGroups = null;
    /**
     * Set once in the static block from the default locale.
     */
    private static boolean eastRegion = false;
    /**
     * Compared case-sensitively by isOriginalEffect, so it starts as lowercase "original".
     */
    private static String currentEffect;

    static {
        thumbnailGroups = new ArrayList();
        // The order of these adds fixes the group indices; moving the filter group off index 1
        // would move the East thumbnail rule to another group.
        thumbnailGroups.add(sceneryThumbs);
        thumbnailGroups.add(filterThumbs);
        thumbnailGroups.add(foodThumbs);
        thumbnailGroups.add(artisticThumbs);
        liveGroups = new ArrayList();
        liveGroups.add(sceneryLive);
        liveGroups.add(filterLive);
        liveGroups.add(foodLive);
        liveGroups.add(artisticLive);
        eastRegion = isEastRegion();

        currentEffect = "original";
    }

    public static ArrayList<String> getThumbnailUrls() {
        ArrayList<String> urls = new ArrayList();

        // Yields 12 scenery, 15 filter, 12 food and 12 artistic entries, 51 URLs in all, matching
        // getLivePreviewUrls position for position.
        for (int i = 0; i < thumbnailGroups.size(); ++i) {
            for (int j = 0; j < thumbnailGroups.get(i).length; ++j) {
                urls.add(getThumbnailUrl(i, j));
            }
        }

        return urls;
    }

    public static ArrayList<String> getLivePreviewUrls() {
        ArrayList<String> urls = new ArrayList();

        for (int i = 0; i < liveGroups.size(); ++i) {
            for (int j = 0; j < liveGroups.get(i).length; ++j) {
                urls.add(getLiveUrl(EffectUtility.EffectMode.Live, i, j));
            }
        }

        return urls;
    }

    /**
     * Only Live mode builds a value; every other mode returns an empty string. Indices are not
     * checked, so out-of-range values throw.
     */
    public static String getLiveUrl(EffectUtility.EffectMode mode, int groupIndex, int effectIndex) {
        String url = "";
        if (mode == EffectUtility.EffectMode.Live) {
            if (!"ORIGINAL".equals(liveGroups.get(groupIndex)[effectIndex]) && !"NATURAL".equals(liveGroups.get(groupIndex)[effectIndex])) {
                url = "assets://livePreview/pdadj/" + liveGroups.get(groupIndex)[effectIndex];
            } else {
                url = liveGroups.get(groupIndex)[effectIndex];
            }
        }

        return url;
    }

    public static boolean isEastRegion() {
        java.util.Locale locale = Locales.getDefaultLocale();
        String region = locale.getCountry();
        // Compares the country code, ignoring case, against six codes; a locale with an empty
        // country gives false.
        return region != null && (region.equalsIgnoreCase("CN") || region.equalsIgnoreCase("HK") || region.equalsIgnoreCase("TW") || region.equalsIgnoreCase("SG") || region.equalsIgnoreCase("JP") || region.equalsIgnoreCase("KR"));
    }

    public static String getThumbnailUrl(int groupIndex, int effectIndex) {
        String url = "assets://livePreview/thumbnail/";
        // An out-of-range effectIndex falls back to Original.jpg, always from the non-East folder;
        // groupIndex is not checked and must be 0 to 3.
        if (effectIndex >= 0 && effectIndex < thumbnailGroups.get(groupIndex).length) {
            // The filter group has separate thumbnails for East Asian regions
            if (groupIndex == 1 && eastRegion) {
                url = url + "East/" + thumbnailGroups.get(groupIndex)[effectIndex];
            } else {
                url = url + thumbnailGroups.get(groupIndex)[effectIndex];
            }

            return url;
        } else {
            url = url + "Original.jpg";
            return url;
        }
    }

    public static boolean isOriginalEffect() {
        // A null current effect, or "Original" with a capital, counts as not original.
        return "original".equals(currentEffect);
    }

    public static void setCurrentEffect(String mCurrentEffect) {
        currentEffect = mCurrentEffect;
    }

    /**
     * Only Live changes behaviour in this class; getLiveUrl returns an empty string for every
     * other mode.
     */
    public static enum EffectMode {
        Edit,
        Live,
        Capture,
        LiveEdit,
        CaptureEdit
    }
}
