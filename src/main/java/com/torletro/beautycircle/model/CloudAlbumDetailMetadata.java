/*
 * Metadata for an edited photo: its output size, look and filter ids, and one optional entry per
 * makeup or accessory category. Each entry carries pattern ids and a SKU id, and the colored
 * categories also carry colors. collectSkuIds walks every category in a fixed order. For each one,
 * hasSkuSet decides whether to take the category's own skuId or the skuIds of its items, and only
 * hair dye can carry such items.
 */
package com.torletro.beautycircle.model;

import android.text.TextUtils;

import com.renvivel.model.Model;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudAlbumDetailMetadata extends Model {

    public static final String MAKEUP_COLLECTION_ACTION_TYPE = "MkCollection";

    public PhotoInfo photoInfo = new PhotoInfo();
    public String filterGuid;
    public String lookGuid;
    public String CoGuid;
    public String CoVer;
    public String makeupVer;
    public String actionType;

    public ColorFeature blush; // 腮紅
    public ColorFeature skin_toner;// 膚色
    public ColorFeature eye_shadow; // 眼影
    public EyeContact eye_contact;
    public Eyebrow eye_brow; // 眉毛
    public ColorFeature eye_line; // 眼線
    public ColorFeature eye_lash; // 睫毛
    public Lipstick lipstick; // 口紅
    public ColorFeature wig; // 假髮
    public HairDye hair_dye; // 染髮
    public Feature eye_wear;
    public Feature hair_band;
    public Feature necklace;
    public Feature earrings;
    public Feature hat;
    public ColorFeature face_contour;
    public ColorFeature face_highlight;
    public ColorFeature face_art;
    public ColorFeature eye_lid; // 眼瞼

    //-------==========------- ModelAttr -------==========-------//
    public static class Feature extends Model {
        public ArrayList<String> patternGuids;
        /**
         * Defaults to an empty string, which collectSkuIds treats as no SKU.
         */
        public String skuId = "";
        public String skuItemId = "";
    }

    public static class ColorFeature extends Feature { // blush, wig, skin_toner, face_contour, eye_lash
        public ArrayList<Color> colors;
    }

    public static final class HairDye extends ColorFeature {
        public String skuSetId = "";
        public ArrayList<Item> items;
    }

    public static final class EyeContact extends ColorFeature {
        public int radius;
    }

    public static final class Lipstick extends ColorFeature {
        public String styleGuid = "";
    }

    public static final class Eyebrow extends ColorFeature {
        public int hiddenIntensity;
        public int browpositiony;
        public int browthickness;
        public int browdefinition;
        public int browpositionx;
        public int browcurvature;
    }

    public static class Color extends Model {
        public String rgb = "RRGGBB";
        public int intensity;
        public int shimmer;
    }

    public static class Item extends Model {
        public String skuId = "";
        public String skuItemId = "";
    }

    public static class PhotoInfo extends Model{
        public After after = new After();

        public static class After extends Model{
            public int height;
            public int width;
        }
    }


    //-------==========------- Methods -------==========-------//
    public List<String> collectSkuIds() {
        // A category field is collected only if it is listed in this array.
        Feature[] allFeatures = {this.blush, this.skin_toner, this.eye_shadow, this.eye_contact, this.eye_brow,
                this.eye_line, this.eye_lash, this.lipstick, this.wig, this.hair_dye, this.eye_wear, this.hair_band,
                this.necklace, this.earrings, this.hat, this.face_contour, this.face_highlight, this.face_art, this.eye_lid};
        List<String> skuIds = new ArrayList<>();
        for (Feature feature : allFeatures) {
            if (feature == null) {
                continue;
            }
            if (hasSkuSet(feature)) {
                skuIds.addAll(collectItemSkuIds(feature));
            } else {
                if (!TextUtils.isEmpty(feature.skuId)) {
                    skuIds.add(feature.skuId);
                }
            }
        }

        return skuIds;
    }

    public static boolean hasSkuSet(Feature feature) {
        if (feature instanceof HairDye) { //hair_dye
            return !TextUtils.isEmpty(((HairDye)feature).skuSetId);
        }
        return false;
    }

    /**
     * Item skuIds are added without the emptiness check used for category skuIds, and a null or
     * empty items list yields nothing.
     */
    private static List<String> collectItemSkuIds(Feature feature) {
        List<String> skuIds = new ArrayList<>();
        if (feature instanceof HairDye) {
            List<Item> items = ((HairDye)feature).items;
            if (!CollectionUtils.isEmpty(items)) {
                for (Item item : items) {
                    skuIds.add(item.skuId);
                }
            }
        }
        return skuIds;
    }

    /**
     * Null and empty actionType both count as missing.
     */
    public static boolean hasNoActionType(CloudAlbumDetailMetadata metadata){
        return TextUtils.isEmpty(metadata.actionType);
    }
}
