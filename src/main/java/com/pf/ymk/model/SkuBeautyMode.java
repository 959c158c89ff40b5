package com.pf.ymk.model;

/**
 * The SKU side of the makeup features: the SKU type each feature sells under, and the modes the
 * SKU panels show (a type, or a sub mode of one, as mascara of the eye lashes).
 */
public final class SkuBeautyMode
{
    private SkuBeautyMode() {}

    public enum FeatureType
    {
        UNDEFINED(""),
        BLUSH("blush"),
        SKIN_TONE("skin_toner"),
        FACE_CONTOUR_PATTERN("face_contour_pattern"),
        EYE_LINE("eye_line"),
        EYE_LASH("eye_lash"),
        EYE_SHADOW("eye_shadow"),
        EYE_BROW("eye_brow"),
        EYE_CONTACT("eye_contact"),
        LIPSTICK("lipstick"),
        WIG("wig"),
        HAIR_DYE("hair_dye"),
        EYE_WEAR("eye_wear"),
        HAIR_BAND("hair_band"),
        NECKLACE("necklace"),
        EARRINGS("earrings"),
        HAT("hat"),
        SKIN_CARE("skin_care");

        private final String skuType;

        FeatureType(String skuType)
        {
            this.skuType = skuType;
        }

        /** The SKU type name, which BeautyMode.valueOfSkuType matches. */
        @Override
        public String toString()
        {
            return skuType;
        }
    }

    public enum FeatureMode
    {
        BLUSH(FeatureType.BLUSH, "blush"),
        SKIN_TONE(FeatureType.SKIN_TONE, "skin_toner"),
        FACE_CONTOUR_PATTERN(FeatureType.FACE_CONTOUR_PATTERN, "contour"),
        FACE_HIGHLIGHT(FeatureType.FACE_CONTOUR_PATTERN, "highlight"),
        EYE_LINE(FeatureType.EYE_LINE, "eye_line"),
        EYE_LASHES(FeatureType.EYE_LASH, "eyelashes"),
        MASCARA(FeatureType.EYE_LASH, "mascara"),
        EYE_SHADOW(FeatureType.EYE_SHADOW, "eye_shadow"),
        EYE_BROW(FeatureType.EYE_BROW, "eye_brow"),
        EYE_CONTACT(FeatureType.EYE_CONTACT, "eye_contact"),
        LIPSTICK(FeatureType.LIPSTICK, "lipstick"),
        HAIR_DYE(FeatureType.HAIR_DYE, "hair_dye");

        private final FeatureType featureType;
        private final String id;

        FeatureMode(FeatureType featureType, String id)
        {
            this.featureType = featureType;
            this.id = id;
        }

        public FeatureType getFeatureType()
        {
            return featureType;
        }

        /** The mode within its feature type; its id tells the sub modes of one type apart. */
        public FeatureMode getSubMode()
        {
            return this;
        }

        public String getId()
        {
            return id;
        }
    }
}
