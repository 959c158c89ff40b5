/*
 * Holds tag data: emoji, product, circle, receiver, horoscope, SKU, live and buyable tags,
 * keywords and special events, plus subtitle, action button and sub-image lists. Those three lists
 * each come in a plain form (sTitles, actBtns, subImgs) and a templated form (sTitles2, actBtns2,
 * subImgs2) whose strings go through DynamicTextTag.replaceTextTags with dyTxts and
 * dynamicTextMap. The index getters prefer the templated entry and fall back to the plain one,
 * returning null when neither list reaches the index. HoroscopeTag maps sign constants to
 * drawables and localized titles using the context from PfCommon, and SkuTag.create builds a tag
 * from a SkuInfo and a chosen item.
 */
package com.torletro.beautycircle.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.torletro.beautycircle.R;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tags extends Model {
    /**
     * Both flags are boxed, so each may be null as well as true or false.
     */
    public static class Meta extends Model {
        public Boolean premLook;
        public Boolean hideTitle;
    }
    public static class ExProductTagInfo extends Model {
        public String tagInfo;
    }
    public static class ExProductTag extends Model {
        public String SkuGuid;
        public String SkuItemGuid;
        public Uri productLink;
        public Uri productThumbnail;
        public String seriesName;
        public String productName;
        public String brandName;
        public String seriesNumber;
    }
    /**
     * A new tag starts with id -1 and a null name.
     */
    public static class CircleTag extends Model {
        public long circleTagId;
        public String circleTagName;

        public CircleTag() {
            circleTagId = -1;
            circleTagName = null;
        }
    }
    /**
     * Same defaults as CircleTag: userId -1 and a null name.
     */
    public static class ReceiverTag extends Model {
        public long userId;
        public String displayName;

        public ReceiverTag() {
            this.userId = -1;
            this.displayName = null;
        }
    }
    public static class SpecEvt extends Model {
        public Long id;
        public String locale;
    }

    /**
     * Action button model
     */
    public static class ActionButton extends Model {
        /**
         * When the button comes from actBtns2, all three strings may hold dynamic text tags, which
         * getActionButton substitutes into a copy.
         */
        public String desc;
        public String link;
        public String img;
    }

    /**
     * Unlike TagPoint's two double ratios, tagPoint here is kept as a String; a new ProductTag
     * starts with productId -1 and every other field null.
     */
    public static class ProductTag extends Model {

        public static class TagPoint extends Model {
            public double xRatio;
            public double yRatio;
        }

        public long productId;
        public Uri productThumbnail;
        public String productName;
        public String tagPoint;
        public String brandName;

        public ProductTag() {
            productId = -1;
            productName = null;
            productThumbnail = null;
            tagPoint = null;
            brandName = null;
        }

    }

    public static class HoroscopeMaster extends Model {
        public long userId;
        public Uri avatarUrl;
        public String displayName;
        public Uri externalLink;
        public String description;
    }
    public static class RelatedPosts extends Model {
        public long id;
        public Uri url;
        public Uri lookUrl;
        public String title;
    }
    /**
     * The twelve uppercase sign constants are the only values getSignIcon and getSignTitle
     * recognize, by exact case-sensitive match.
     */
    public static class HoroscopeTag extends Model {
        public static final String ARIES = "ARIES";
        public static final String TAURUS = "TAURUS";
        public static final String GEMINI = "GEMINI";
        public static final String CANCER = "CANCER";
        public static final String LEO = "LEO";
        public static final String VIRGO = "VIRGO";
        public static final String LIBRA = "LIBRA";
        public static final String SCORPIO = "SCORPIO";
        public static final String SAGITTARIUS = "SAGITTARIUS";
        public static final String CAPRICORN = "CAPRICORN";
        public static final String AQUARIUS = "AQUARIUS";
        public static final String PISCES = "PISCES";

        public Long horoscopeId;
        public String horoscopeType;
        public Integer planeIdx;
        public ArrayList<String> keywords;
        public HoroscopeMaster horoscopeMaster;
        public String tips;
        public ArrayList<RelatedPosts> relatedPosts;

        /**
         * Maps a sign constant to its drawable through the context from PfCommon.getContext().
         */
        public static Drawable getSignIcon(String signType) {
            // The guard is needed because a switch on a null String throws NullPointerException.
            if (signType == null) return null;
            Drawable drawable = null;
            Context context = PfCommon.getContext();
            // Any other value, including lowercase forms such as aries, matches no case and leaves
            // drawable null.
            switch (signType) {
                case HoroscopeTag.ARIES:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_aries);
                    break;
                case HoroscopeTag.TAURUS:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_taurus);
                    break;
                case HoroscopeTag.GEMINI:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_gemini);
                    break;
                case HoroscopeTag.CANCER:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_cancer);
                    break;
                case HoroscopeTag.LEO:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_leo);
                    break;
                case HoroscopeTag.VIRGO:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_virgo);
                    break;
                case HoroscopeTag.LIBRA:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_libra);
                    break;
                case HoroscopeTag.SCORPIO:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_scorpio);
                    break;
                case HoroscopeTag.SAGITTARIUS:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_sagittarius);
                    break;
                case HoroscopeTag.CAPRICORN:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_capricorn);
                    break;
                case HoroscopeTag.AQUARIUS:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_aquarius);
                    break;
                case HoroscopeTag.PISCES:
                    drawable = ContextCompat.getDrawable(context, R.drawable.bc_horo_pisces);
                    break;
            }
            return drawable;
        }

        /**
         * Same matching as getSignIcon, but returns the localized title string; null and unknown
         * signs give null.
         */
        public static String getSignTitle(String signType) {
            if (signType == null) return null;
            String title = null;
            // Despite its name this variable holds Resources, from which getString reads the
            // title.
            Resources context = PfCommon.getContext().getResources();
            switch (signType) {
                case HoroscopeTag.ARIES:
                    title = context.getString(R.string.bc_horoscope_title_aries);
                    break;
                case HoroscopeTag.TAURUS:
                    title = context.getString(R.string.bc_horoscope_title_taurus);
                    break;
                case HoroscopeTag.GEMINI:
                    title = context.getString(R.string.bc_horoscope_title_gemini);
                    break;
                case HoroscopeTag.CANCER:
                    title = context.getString(R.string.bc_horoscope_title_cancer);
                    break;
                case HoroscopeTag.LEO:
                    title = context.getString(R.string.bc_horoscope_title_leo);
                    break;
                case HoroscopeTag.VIRGO:
                    title = context.getString(R.string.bc_horoscope_title_virgo);
                    break;
                case HoroscopeTag.LIBRA:
                    title = context.getString(R.string.bc_horoscope_title_libra);
                    break;
                case HoroscopeTag.SCORPIO:
                    title = context.getString(R.string.bc_horoscope_title_scorpio);
                    break;
                case HoroscopeTag.SAGITTARIUS:
                    title = context.getString(R.string.bc_horoscope_title_sagittarius);
                    break;
                case HoroscopeTag.CAPRICORN:
                    title = context.getString(R.string.bc_horoscope_title_capricorn);
                    break;
                case HoroscopeTag.AQUARIUS:
                    title = context.getString(R.string.bc_horoscope_title_aquarius);
                    break;
                case HoroscopeTag.PISCES:
                    title = context.getString(R.string.bc_horoscope_title_pisces);
                    break;
            }
            return title;
        }
    }

    /**
     * rate is a primitive int, and item is the selected SkuItem held by reference.
     */
    public static class SkuTag extends Model {
        public long id;
        public String exSkuId;
        public int rate;
        public Sku.SkuItem item;

        /**
         * Copies id and exSkuId from skuInfo, so skuInfo must not be null; selectItem is stored as
         * given, not copied.
         */
        public static SkuTag create(Sku.SkuInfo skuInfo, Sku.SkuItem selectItem, int rate) {
            SkuTag skuTag = new SkuTag();
            skuTag.id = skuInfo.id;
            skuTag.exSkuId = skuInfo.exSkuId;
            skuTag.rate = rate;
            skuTag.item = selectItem;
            return skuTag;
        }
    }

    /**
     * startTime and endTime are kept as raw strings rather than dates, and remindMe is a primitive
     * that defaults to false.
     */
    public static class LiveTag extends Model {
        public static final String BRAND = "Brand";

        public static final String ENDED = "Ended";
        public static final String PENDING = "Pending";
        public static final String STARTED = "Started";
        public static final String CANCELLED = "Cancelled";

        public String type;
        public Long liveId;
        public String status;
        public Long totalViewers;
        public Long totalLikes;
        public String startTime;
        public String endTime;
        public String hostName;
        public Uri replayUrl;
        public ArrayList<String> snapshots;
        public ArrayList<String> snapshotsV2;
        public Size snapshotSize;
        public boolean remindMe;
    }

    /**
     * These templated lists are what getSubTitle, getActionButton, getSubImage and
     * getDynamicSubTitle substitute into; meta holds the two display flags.
     */
    public List<ActionButton> actBtns2;
    public List<String> dyTxts;
    public List<String> imgs;
    /**
     * Transient, so Java serialization skips it; getSubTitle and getSubImage read the templated
     * lists only while it is non-null.
     */
    public transient Map<String, String> dynamicTextMap;
    public List<String> sTitles2;
    public List<String> subImgs2;
    public Meta meta;

    /**
     * Every tag field starts null, so readers must check before use.
     */
    public ArrayList<String> emojiTags = null;
    public ArrayList<ProductTag> productTags = null;
    public ArrayList<ExProductTagInfo> exProductTags = null;
    public ArrayList<CircleTag> circleTags = null;
    public ArrayList<ReceiverTag> receiverTag = null;
    public String lookTag = null;
    public ArrayList<String> userDefTags = null;
    public ArrayList<String> keywords = null;
    public HoroscopeTag horoscopeTag = null;
    public SkuTag skuTag = null;
    public LiveTag liveTag = null;
    public BuyableTag buyableTag = null;
    public ArrayList<SpecEvt> specEvts = null;

    // Subtitle string list
    public ArrayList<String> sTitles = null;
    // ActionButton list
    public ArrayList<ActionButton> actBtns = null;

    // Sub Image list
    public ArrayList<String> subImgs = null;

    // Get sub title with dynamic text tags replaced
    public String getDynamicSubTitle(int index) {
        // Unlike getSubTitle, this does not require dynamicTextMap and never falls back to
        // sTitles; index must lie inside sTitles2, or get throws IndexOutOfBoundsException.
        if (sTitles2 == null) return null;
        return DynamicTextTag.replaceTextTags(sTitles2.get(index), dyTxts, dynamicTextMap);
    }

    /**
     * With dynamicTextMap set and sTitles2 holding 3 entries, index 2 gives the substituted
     * sTitles2 entry; with dynamicTextMap null, or index 3, it reads sTitles instead, and returns
     * null when that list is too short as well.
     */
    public String getSubTitle(int index) {
        if (dynamicTextMap != null && CollectionUtils.size(sTitles2) > index) {
            if (sTitles2 == null) return null;
            return DynamicTextTag.replaceTextTags(sTitles2.get(index), dyTxts, dynamicTextMap);
        } else if (CollectionUtils.size(sTitles) > index) {
            if (sTitles == null) return null;
            return sTitles.get(index);
        }
        return null;
    }

    /**
     * Picks actBtns2 whenever it is long enough, even when dynamicTextMap is null, and otherwise
     * falls back to actBtns; an index beyond both gives null.
     */
    public ActionButton getActionButton(int index) {
        if (CollectionUtils.size(actBtns2) > index) {
            if (actBtns2 == null) return null;
            // copy the ActionButton with dynamic text tags replaced
            ActionButton orig = actBtns2.get(index);
            // Substitution writes into a fresh ActionButton so the actBtns2 entry keeps its tags
            // for later calls with other values.
            ActionButton ab = new ActionButton();
            // desc, link and img are each substituted separately with the same dyTxts and
            // dynamicTextMap.
            ab.desc = DynamicTextTag.replaceTextTags(orig.desc, dyTxts, dynamicTextMap);
            ab.link = DynamicTextTag.replaceTextTags(orig.link, dyTxts, dynamicTextMap);
            ab.img = DynamicTextTag.replaceTextTags(orig.img, dyTxts, dynamicTextMap);
            return ab;
        } else if (CollectionUtils.size(actBtns) > index) {
            if (actBtns == null) return null;
            // Plain buttons are returned as the stored instance, so changes to it affect the list
            // entry.
            return actBtns.get(index);
        }
        return null;
    }

    /**
     * Follows getSubTitle: subImgs2 with substitution only while dynamicTextMap is set and the
     * index fits, else subImgs, else null.
     */
    public String getSubImage(int index) {
        if (dynamicTextMap != null && CollectionUtils.size(subImgs2) > index) {
            if (subImgs2 == null) return null;
            return DynamicTextTag.replaceTextTags(subImgs2.get(index), dyTxts, dynamicTextMap);
        } else if (CollectionUtils.size(subImgs) > index) {
            if (subImgs == null) return null;
            return subImgs.get(index);
        }
        return null;
    }
}
