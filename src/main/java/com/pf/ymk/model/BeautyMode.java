/*
 * Catalogs the makeup and beauty features, tying each to a makeup mode, an SKU feature type, a
 * deep-link key, a native cache mode, an event feature, behavior flags and an item type. The three
 * shorter constructors all funnel into one private constructor, which defaults the flags to an
 * empty set and the item type to MakeupItemType.UNDEFINED when they are omitted. The static
 * valueOf lookups scan values() in declaration order, return the first match and fall back to
 * UNDEFINED, so declaration order settles ties between constants that share a key. The flags alone
 * decide shouldBeSavedToLook, isSimpleEffect and hasGeneralSetting.
 */
package com.pf.ymk.model;

import android.text.TextUtils;

import android.support.annotation.Keep;

import com.torletro.youcammakeup.jniproxy.VN_MakeupCacheMode;
import com.pf.ymk.model.SkuBeautyMode.FeatureType;
import com.pf.ymk.model.YMKFeatures.EventFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import static com.pf.ymk.model.YMKFeatures.EventFeature.*;

/**
 * Define all the beauty mode
 */
@Keep
public enum BeautyMode
{
    // MAKEUP
    BLUSH                   (MakeupMode.FACE,       SkuBeautyMode.FeatureType.BLUSH,            "blush",                VN_MakeupCacheMode.BLUSH,               Blush,                  Flag.SAVE_TO_LOOK),
    SKIN_TONER              (MakeupMode.FACE,       SkuBeautyMode.FeatureType.SKIN_TONE,        "skin_toner",           VN_MakeupCacheMode.FOUNDATION,          Foundation,             Flag.SAVE_TO_LOOK),
    SHINE_REMOVAL           (MakeupMode.FACE,       SkuBeautyMode.FeatureType.UNDEFINED,        "anti_shine",           VN_MakeupCacheMode.ANTI_SHINE,          ShineRemoval,           Flag.INTENSITY_ONLY),
    SKIN_SMOOTHER           (MakeupMode.FACE,       SkuBeautyMode.FeatureType.UNDEFINED,        "skin_smooth",          VN_MakeupCacheMode.SKIN_SMOOTH,         SkinSmoothener,         Flag.INTENSITY_ONLY),
    BLEMISH_REMOVAL         (MakeupMode.FACE,       SkuBeautyMode.FeatureType.UNDEFINED,        "blemish_removal",      VN_MakeupCacheMode.SPOT_REMOVAL,        BlemishRemoval,         Flag.TOGGLE),
    CONTOUR_NOSE            (MakeupMode.FACE,       SkuBeautyMode.FeatureType.UNDEFINED,        "nose_enhancement",     VN_MakeupCacheMode.NOSE_ENHANCEMENT,    NoseEnhance,            Flag.INTENSITY_ONLY),
    FACE_CONTOUR            (MakeupMode.FACE,       SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN, "face_contour_pattern", VN_MakeupCacheMode.FACE_CONTOUR_PATTERN, FaceContourPattern,        Flag.SAVE_TO_LOOK),
    /**
     * FACE_RESHAPER and EYE_ENLARGER use CACHE_NONE, the eye makeup modes share EYE_MAKEUP and the
     * accessories share ACCESSORY, so a cache mode does not identify a single constant.
     */
    FACE_RESHAPER           (MakeupMode.FACE,       SkuBeautyMode.FeatureType.UNDEFINED,        "face_reshaper",        VN_MakeupCacheMode.CACHE_NONE,          FaceReshaper,           Flag.INTENSITY_ONLY),
    FACE_ART                (MakeupMode.FACE,       SkuBeautyMode.FeatureType.UNDEFINED,        "face_art",             VN_MakeupCacheMode.FACE_ART,            FaceArt,                 MakeupItemType.FACE_ART,        Flag.SAVE_TO_LOOK),
    /**
     * MUSTACHE has no deep-link key, so valueOfDeepLinkType skips it and can never return it.
     */
    MUSTACHE                (MakeupMode.FACE,       SkuBeautyMode.FeatureType.UNDEFINED,        null,                   VN_MakeupCacheMode.FACE_WIDGET,         Mustache,               Flag.SAVE_TO_LOOK),

    /**
     * Only constants given a MakeupItemType, like this one, can be found by valueOfMakeupItemType.
     */
    EYE_LINES               (MakeupMode.EYE,        SkuBeautyMode.FeatureType.EYE_LINE,         "eye_line",             VN_MakeupCacheMode.EYE_MAKEUP,          EyeLiner,               MakeupItemType.EYELINE,         Flag.SAVE_TO_LOOK),
    EYE_LASHES              (MakeupMode.EYE,        SkuBeautyMode.FeatureType.EYE_LASH,         "eye_lash",             VN_MakeupCacheMode.EYE_MAKEUP,          Eyelashes,              MakeupItemType.EYELASH,         Flag.SAVE_TO_LOOK),
    EYE_SHADOW              (MakeupMode.EYE,        SkuBeautyMode.FeatureType.EYE_SHADOW,       "eye_shadow",           VN_MakeupCacheMode.EYE_MAKEUP,          EyeShadow,              MakeupItemType.EYE_SHADOW,      Flag.SAVE_TO_LOOK),
    EYE_ENLARGER            (MakeupMode.EYE,        SkuBeautyMode.FeatureType.UNDEFINED,        "eye_enlarge",          VN_MakeupCacheMode.CACHE_NONE,          EyeEnlarger,            Flag.INTENSITY_ONLY),
    EYE_BAG_REMOVAL         (MakeupMode.EYE,        SkuBeautyMode.FeatureType.UNDEFINED,        "eye_bag",              VN_MakeupCacheMode.EYEBAG_REMOVAL,      EyeBagRemoval,          Flag.INTENSITY_ONLY),
    RED_EYE_REMOVAL         (MakeupMode.EYE,        SkuBeautyMode.FeatureType.UNDEFINED,        "red_eye",              VN_MakeupCacheMode.RED_EYE_REMOVAL,     RedEyeRemoval,          Flag.TOGGLE),
    EYE_BROW                (MakeupMode.EYE,        SkuBeautyMode.FeatureType.EYE_BROW,         "eye_brow",             VN_MakeupCacheMode.EYEBROW_MAKEUP,      Eyebrows,               Flag.SAVE_TO_LOOK),
    EYE_CONTACT             (MakeupMode.EYE,        SkuBeautyMode.FeatureType.EYE_CONTACT,      "eye_contact",          VN_MakeupCacheMode.EYE_CONTACTS,        EyeColor,               Flag.SAVE_TO_LOOK),
    DOUBLE_EYELID           (MakeupMode.EYE,        SkuBeautyMode.FeatureType.UNDEFINED,        "eye_lid",              VN_MakeupCacheMode.DOUBLE_EYELIDS,      DoubleEyelid,           Flag.SAVE_TO_LOOK),
    EYE_SPARKLE             (MakeupMode.EYE,        SkuBeautyMode.FeatureType.UNDEFINED,        "eye_sparkle",          VN_MakeupCacheMode.SPARKLE_EYE,         EyeSparkle,             Flag.INTENSITY_ONLY),

    LIP_STICK               (MakeupMode.MOUTH,      SkuBeautyMode.FeatureType.LIPSTICK,         "lipstick",             VN_MakeupCacheMode.LIPSTICK,            LipColor,               Flag.SAVE_TO_LOOK),
    TEETH_WHITENER          (MakeupMode.MOUTH,      SkuBeautyMode.FeatureType.UNDEFINED,        "whiten_teeth",         VN_MakeupCacheMode.WHITEN_TEETH,        TeethWhitener,          Flag.INTENSITY_ONLY),

    WIG                     (MakeupMode.WIG,        SkuBeautyMode.FeatureType.WIG,              "wig",                  VN_MakeupCacheMode.WIG,                 Wig,                    MakeupItemType.WIG,            Flag.SAVE_TO_LOOK),
    HAIR_DYE                (MakeupMode.WIG,        SkuBeautyMode.FeatureType.HAIR_DYE,         "hair_dye",             VN_MakeupCacheMode.HAIR_DYE,            HairDye,                       Flag.SAVE_TO_LOOK),

    // Accessory
    EYE_WEAR                (MakeupMode.ACCESSORY,  SkuBeautyMode.FeatureType.EYE_WEAR,         "eye_wear",             VN_MakeupCacheMode.ACCESSORY,           EyeWear,                  MakeupItemType.EYE_WEAR,       Flag.SAVE_TO_LOOK),
    HAIR_BAND               (MakeupMode.ACCESSORY,  SkuBeautyMode.FeatureType.HAIR_BAND,        "hair_band",            VN_MakeupCacheMode.ACCESSORY,           HairBand,               MakeupItemType.HAIR_BAND,       Flag.SAVE_TO_LOOK),
    NECKLACE                (MakeupMode.ACCESSORY,  SkuBeautyMode.FeatureType.NECKLACE,         "necklace",             VN_MakeupCacheMode.ACCESSORY,           Necklace,               MakeupItemType.NECKLACE,        Flag.SAVE_TO_LOOK),
    EARRINGS                (MakeupMode.ACCESSORY,  SkuBeautyMode.FeatureType.EARRINGS,         "earrings",             VN_MakeupCacheMode.ACCESSORY,           Earrings,                  MakeupItemType.EARRINGS,        Flag.SAVE_TO_LOOK),
    HAT                     (MakeupMode.ACCESSORY,  SkuBeautyMode.FeatureType.HAT,              "hat",                  VN_MakeupCacheMode.ACCESSORY,           Hat,                         MakeupItemType.HAT,            Flag.SAVE_TO_LOOK),

    /**
     * Shares the face_art deep-link key and the FaceArt event with FACE_ART but has no item type;
     * since FACE_ART is declared first, valueOfDeepLinkType("face_art") returns FACE_ART, never
     * this constant.
     */
    FACE_ART_LAYER_2        (MakeupMode.FACE,       SkuBeautyMode.FeatureType.UNDEFINED,        "face_art",             VN_MakeupCacheMode.FACE_ART,            FaceArt,                 Flag.SAVE_TO_LOOK),

    // Skincare
    SKIN_CARE               (MakeupMode.UNDEFINED,  SkuBeautyMode.FeatureType.SKIN_CARE,        null,                   VN_MakeupCacheMode.CACHE_NONE,          SkinCare),

    /**
     * COLOR_EFFECT, SKIN_CARE and UNDEFINED carry no flags, so they are not saved to looks and,
     * lacking INTENSITY_ONLY and TOGGLE, count as having a general setting.
     */
    COLOR_EFFECT            (MakeupMode.UNDEFINED,  SkuBeautyMode.FeatureType.UNDEFINED,        null,                   VN_MakeupCacheMode.COLOR_EFFECT,        EventFeature.UNDEFINED),

    // UNDEFINED
    UNDEFINED               (MakeupMode.UNDEFINED,  SkuBeautyMode.FeatureType.UNDEFINED,        null,                   VN_MakeupCacheMode.CACHE_NONE,          EventFeature.UNDEFINED)
    ;

    /**
     * Each constant that is given flags gets exactly one of these, and they drive the look and
     * setting queries below.
     */
    private enum Flag
    {
        // Items that should be always saved to look
        SAVE_TO_LOOK,

        // Items with a general setting and only adjusting the intensity
        INTENSITY_ONLY,

        // Items that can only be toggled
        TOGGLE,
    };

    /**
     * Returns the event feature's text, so modes sharing an event feature, such as FACE_ART and
     * FACE_ART_LAYER_2, report the same name.
     */
    public String getCLFlurryName()
    {
        return mEventFeature.toString();
    }

    public EventFeature getEventFeature(){
        return mEventFeature;
    }

    // Should be saved to the look
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean shouldBeSavedToLook()
    {
        return mFlags.contains(Flag.SAVE_TO_LOOK);
    }

    // Only adjust the intensity with a general setting, e.g. anti-shine
    public boolean isSimpleEffect()
    {
        // True for INTENSITY_ONLY or TOGGLE modes; for example BLEMISH_REMOVAL (TOGGLE) and
        // SKIN_SMOOTHER (INTENSITY_ONLY) are simple, while BLUSH (SAVE_TO_LOOK) is not.
        return mFlags.contains(Flag.INTENSITY_ONLY) || mFlags.contains(Flag.TOGGLE);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean hasGeneralSetting()
    {
        // The exact inverse of isSimpleEffect; for example BLUSH returns true and SHINE_REMOVAL
        // returns false.
        return !isSimpleEffect();
    }

    public MakeupMode getMakeupMode()
    {
        return mMakeupMode;
    }

    public FeatureType getFeatureType()
    {
        return mFeatureType;
    }

    public VN_MakeupCacheMode getMakeupCacheMode()
    {
        return mMakeupCacheMode;
    }

    public String getDeepLinkType()
    {
        return mDeepLinkType;
    }

    public boolean isAccessory()
    {
        return getMakeupMode() == MakeupMode.ACCESSORY;
    }

    public boolean hasSku()
    {
        // Keyed on the feature type alone, so SKIN_CARE counts as having an SKU even though its
        // makeup mode is UNDEFINED.
        return getFeatureType() != FeatureType.UNDEFINED;
    }

    /**
     * Exact, case-sensitive match; constants with a null or empty key are skipped, and a null
     * argument matches nothing and yields UNDEFINED.
     */
    public static BeautyMode valueOfDeepLinkType(String DeepLinkType)
    {
        for (BeautyMode featureType : BeautyMode.values()) {
            if (!TextUtils.isEmpty(featureType.mDeepLinkType) && featureType.mDeepLinkType.equals(DeepLinkType)) {
                return featureType;
            }
        }
        return UNDEFINED;
    }

    /**
     * Compares the feature type's string form exactly; several modes share FeatureType.UNDEFINED,
     * so matching its text yields the first of them in declaration order rather than
     * BeautyMode.UNDEFINED.
     */
    public static BeautyMode valueOfSkuType(String SkuType)
    {
        for (BeautyMode featureType : BeautyMode.values()) {
            if (!TextUtils.isEmpty(featureType.mFeatureType.toString()) && featureType.mFeatureType.toString().equals(SkuType)) {
                return featureType;
            }
        }
        return UNDEFINED;
    }

    /**
     * Case-insensitive match that skips constants whose item type is UNDEFINED; for example
     * "eyeline" returns EYE_LINES, while "Look" returns UNDEFINED because no constant uses
     * MakeupItemType.LOOK.
     */
    public static BeautyMode valueOfMakeupItemType(String MakeupType)
    {
        for (BeautyMode featureType : BeautyMode.values()) {
            if (! MakeupItemType.UNDEFINED.equals(featureType.makeupItemType) &&
                    featureType.makeupItemType.getType().equalsIgnoreCase(MakeupType)) {
                return featureType;
            }
        }
        return UNDEFINED;
    }

    public static List<BeautyMode> getSkuFeatures()
    {
        // Builds a new mutable list on each call, in declaration order, holding the modes for
        // which hasSku is true.
        List<BeautyMode> skuFeatures = new ArrayList<>();
        for (BeautyMode featureType : BeautyMode.values()) {
            if (featureType.hasSku()) {
                skuFeatures.add(featureType);
            }
        }
        return skuFeatures;
    }

    private final MakeupMode mMakeupMode;
    private final FeatureType mFeatureType;
    private final VN_MakeupCacheMode mMakeupCacheMode;
    private final String mDeepLinkType;
    private final EventFeature mEventFeature;
    /**
     * Either an EnumSet or the immutable set from Collections.emptySet.
     */
    private final Set<Flag> mFlags;
    private final MakeupItemType makeupItemType;


    /**
     * Used by the constants without flags, which get an empty flag set and no item type.
     */
    BeautyMode(MakeupMode mode, FeatureType featureType, String DeepLink, VN_MakeupCacheMode makeupCacheMode, EventFeature eventFeature)
    {
        this(mode, featureType, DeepLink, makeupCacheMode, eventFeature, Collections.<Flag>emptySet(), MakeupItemType.UNDEFINED);
    }

    /**
     * EnumSet.of(first, rest) requires at least one flag, and the item type defaults to UNDEFINED.
     */
    BeautyMode(MakeupMode mode, FeatureType featureType, String DeepLink, VN_MakeupCacheMode makeupCacheMode, EventFeature eventFeature, Flag first, Flag... rest)
    {
        this(mode, featureType, DeepLink, makeupCacheMode, eventFeature, EnumSet.of(first, rest), MakeupItemType.UNDEFINED);
    }

    /**
     * Same as the constructor above but with an explicit item type, which valueOfMakeupItemType
     * can then match.
     */
    BeautyMode(MakeupMode mode, FeatureType featureType, String DeepLink, VN_MakeupCacheMode makeupCacheMode, EventFeature eventFeature, MakeupItemType type, Flag first, Flag... rest)
    {
        this(mode, featureType, DeepLink, makeupCacheMode, eventFeature, EnumSet.of(first, rest), type);
    }

    private BeautyMode(MakeupMode mode, FeatureType featureType, String DeepLink, VN_MakeupCacheMode makeupCacheMode, EventFeature eventFeature, Set<Flag> flags, MakeupItemType makeupItemType)
    {
        mMakeupMode = mode;
        mFeatureType = featureType;
        mDeepLinkType = DeepLink;
        mMakeupCacheMode = makeupCacheMode;
        mEventFeature = eventFeature;
        mFlags = flags;
        this.makeupItemType = makeupItemType;
    }
}
