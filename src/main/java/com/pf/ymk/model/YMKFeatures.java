package com.pf.ymk.model;

import java.util.Locale;

/**
 * The features as the event reports name them.
 */
public final class YMKFeatures
{
    private YMKFeatures() {}

    /**
     * The event feature of a sub type (mascara, highlight, ...) where it has one, else that of
     * the beauty mode.
     */
    public static EventFeature getEventFeature(BeautyMode beautyMode, ItemSubType subType)
    {
        if (subType != null && subType != ItemSubType.NONE && subType.getEventFeature() != null) {
            return subType.getEventFeature();
        }
        return beautyMode != null ? beautyMode.getEventFeature() : EventFeature.UNDEFINED;
    }

    public enum EventFeature
    {
        Looks, Foundation, Blush, ShineRemoval, SkinSmoothener, BlemishRemoval, NoseEnhance,
        FaceContourPattern, FaceHighlight, HighlightContour, FaceReshaper, FaceArt, Mustache,
        EyeLiner, Eyelashes, FakeEyelashes, EyeShadow, EyeEnlarger, EyeBagRemoval, RedEyeRemoval,
        Eyebrows, EyeColor, DoubleEyelid, EyeSparkle, LipColor, TeethWhitener, Wig, HairDye,
        EyeWear, HairBand, Necklace, Earrings, Hat, SkinCare, UNDEFINED;

        public String getName()
        {
            return name();
        }

        public String getValue()
        {
            return name();
        }

        public String getFeatureName()
        {
            return name();
        }

        public String getEventName()
        {
            return name();
        }

        public String getLiveCamFeatureName()
        {
            return name();
        }

        /** Prefix of the per-feature keys of an apply event, e.g. "Blush_". */
        public String getEventPrefix()
        {
            return name() + "_";
        }

        /** The feature in snake case, e.g. "eye_shadow" for EyeShadow. */
        public String getFeatureKey()
        {
            return name().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
        }
    }
}
