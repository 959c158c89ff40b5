/*
 * Holds the value types that makeup data is built from, and the string and number conventions they
 * share. Enums map template strings to constants through parse and of methods, which fall back to
 * a NONE-like constant instead of failing. Color, PaletteDescriptor, Pattern and Mask keep their
 * state in package-private fields, which code in this package fills directly, and expose it
 * through many same-valued getters. Effect reads EffectTemplates.Shape and Params on every call
 * instead of caching them. Several static instances, such as ColorDescriptor.NONE and
 * PatternData.DEFAULT_COLORS, are single objects that every caller shares.
 */
package com.pf.ymk.model;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Base64;

import com.pf.ymk.template.EffectTemplates;
import com.pf.ymk.template.LocalizedString;
import com.torletro.youcammakeup.jniproxy.UIHairDyeMode;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The primitive makeup data the panels, the template reader/writer and the engine bridge share:
 * colors, palettes, patterns, masks, effects and looks. Several names stand for one thing here
 * (Color, PaletteColor, ColorItem, MakeupColor and ColorData; PaletteDescriptor, PaletteInfo,
 * ColorPalette, PaletteData, Palette and ColorDescriptor; Pattern and PatternData): each name
 * extends the one before, so one object serves every name and the members live in the first.
 */
public final class YMKPrimitiveData
{
    /**
     * Colour that Color(Color) stores when it copies null, and the one colour that
     * PatternData.DEFAULT_COLORS holds.
     */
    public static final int DEFAULT_COLOR = 0xFFFF0000;
    /**
     * Every new Color starts with this shimmer colour; getEngineColors passes it to the engine as
     * the second entry once shimmer is on.
     */
    public static final int DEFAULT_SHIMMER_COLOR = 0xFFFFFFFF;
    /**
     * Intensity that every new Color starts with, and the value setIntensity(Integer) stores for a
     * null argument.
     */
    public static final int DEFAULT_INTENSITY = 50;

    /**
     * Each texture path in this file is this prefix followed by a file name, for example the GLOSS
     * path is TEXTURE_DIR followed by "gloss.png".
     */
    private static final String TEXTURE_DIR = "assets://makeup/texture/";

    /**
     * Only a holder of nested types and static helpers, so it is never instantiated.
     */
    private YMKPrimitiveData() {}

    /** Texture keys for the asset loader. */
    public static String getDefaultTextureKey() { return TEXTURE_DIR + "gloss_default.png"; }
    /**
     * These two read their path from the LipstickType constant, so the file name is kept in one
     * place only.
     */
    public static String getHolographicPath() { return LipstickType.HOLOGRAPHIC.getTexturePath(); }
    public static String getGlossTexturePath() { return LipstickType.GLOSS.getTexturePath(); }
    /**
     * The shimmer mask and overlay are not tied to a LipstickType, so their names are fixed here.
     */
    public static String getShimmerMaskPath() { return TEXTURE_DIR + "shimmer_mask.png"; }
    public static String getOverlayTexture() { return TEXTURE_DIR + "overlay.png"; }

    /** A pattern GUID that names a shimmering lipstick texture. */
    public static boolean isShimmerPattern(String patternGuid) { return LipstickType.of(patternGuid).isShimmerAdjustable(); }
    /**
     * Goes through LipstickType.of, so both "lipstick_holographic" and "HOLOGRAPHIC", in any case,
     * count as holographic.
     */
    public static boolean isHolographic(String patternGuid) { return LipstickType.of(patternGuid) == LipstickType.HOLOGRAPHIC; }
    /**
     * True for GLOSS, SHIMMER, HOLOGRAPHIC and METALLIC; false for MATTE and NONE, and so also for
     * a null, empty or unknown GUID.
     */
    public static boolean isTextured(String patternGuid) { return LipstickType.of(patternGuid).getTexture() != null; }

    /**
     * Kept by palettes, patterns and looks; Pattern.isCustom tests for CUSTOM.
     */
    public enum SourceType { DEFAULT, DOWNLOAD, CUSTOM, MAKEUP_PREMIUM, MAKEUP_COLLECTION, SKU }

    /**
     * Effect.getFoundationIntensityMode picks ENHANCED only for the param "enhanced"; any other
     * text gives NORMAL.
     */
    public enum FoundationIntensityMode
    {
        NORMAL, ENHANCED;

        public boolean isEnhanced() { return this == ENHANCED; }
    }

    public enum LookType { NONE, DEFAULT, DOWNLOAD, CUSTOM }

    /** Enumerations written to and read from templates as their lower-case values. */
    public enum HiddenInRoom
    {
        /**
         * getValue gives "no" or "yes"; Pattern.getFaceArtLayer2 maps its boolean flag onto these
         * two constants.
         */
        NO, YES;

        public String getValue() { return name().toLowerCase(Locale.US); }
    }

    public enum DownloadFlag { NO, YES }

    public enum WigModelMode
    {
        NONE, COLORED;

        public String getValue() { return name().toLowerCase(Locale.US); }

        /**
         * Only "colored", in any case, gives COLORED; any other text, including null
         * (equalsIgnoreCase(null) is false), gives NONE.
         */
        public static WigModelMode parse(String value) { return COLORED.getValue().equalsIgnoreCase(value) ? COLORED : NONE; }
    }

    public enum WigColoringMode
    {
        NONE, DYE;

        public String getValue() { return name().toLowerCase(Locale.US); }
    }

    public enum PatternType
    {
        /**
         * Written out by getValue as "none", "pattern", "tattoo" or "colored".
         */
        NONE, PATTERN, TATTOO, COLORED;

        public String getValue() { return name().toLowerCase(Locale.US); }
    }

    public enum TextureSupportedMode
    {
        NONE, ALL, TWO_D, THREE_D;

        /**
         * Every mode except NONE counts as supported, ALL included.
         */
        public boolean isSupported() { return this != NONE; }

        /**
         * The two dimension modes are written as "2d" and "3d", which no constant name can spell
         * because it would start with a digit; the other modes give their lower-case names, such
         * as "all".
         */
        public String getValue() { return this == TWO_D ? "2d" : this == THREE_D ? "3d" : name().toLowerCase(Locale.US); }
    }

    /** Eyebrow modes and the default shape values the eyebrow panels fall back to. */
    public enum EyebrowMode
    {
        /**
         * The mode id is -1 for NONE, 0 for ORIGINAL and 1 for ART_DESIGN.
         */
        NONE(-1), ORIGINAL(0), ART_DESIGN(1);

        private final int modeId;

        EyebrowMode(int modeId) { this.modeId = modeId; }

        public int getModeId() { return modeId; }
        public String toJsonValue() { return name().toLowerCase(Locale.US); }

        /**
         * Matches either the lower-case JSON value or the constant name, both ignoring case, so
         * "art_design" and "ART_DESIGN" both give ART_DESIGN.
         */
        public static EyebrowMode parse(String value)
        {
            for (EyebrowMode mode : values()) {
                if (mode.toJsonValue().equalsIgnoreCase(value) || mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            // Null, empty and unknown texts all end here, so parse never returns null.
            return NONE;
        }

        /**
         * The same colour for every mode; getColor returns it too.
         */
        public int getValue() { return 0xFF5A3E2B; }
        public int getColor() { return getValue(); }
        public int getIntensity() { return 50; }
        /**
         * ORIGINAL gets 0 for colour and shape intensity and the other modes get 50; the 3D and
         * getDefault variants delegate here, so they follow the same rule.
         */
        public int getColorIntensity() { return this == ORIGINAL ? 0 : 50; }
        public int getShapeIntensity() { return this == ORIGINAL ? 0 : 50; }
        public int get3dColorIntensity() { return getColorIntensity(); }
        public int get3dShapeIntensity() { return getShapeIntensity(); }
        /**
         * These shape getters and the getDefault ones below return 0 for every mode.
         */
        public int getArch() { return 0; }
        public int getExtend() { return 0; }
        public int getHelp() { return 0; }
        public int getLeft() { return 0; }
        public int getRight() { return 0; }
        public int getMiddle() { return 0; }
        public int getLeftRight() { return 0; }
        public int getTopBottom() { return 0; }
        public int getPencil() { return 0; }
        public int getThickness() { return 0; }
        public int getWidth() { return 0; }
        public int getXPos() { return 0; }
        public int getDefaultAdvance() { return 0; }
        public int getDefaultArch() { return 0; }
        public int getDefaultColor() { return 0; }
        public int getDefaultColorIntensity() { return getColorIntensity(); }
        public int getDefaultShapeIntensity() { return getShapeIntensity(); }
        public int getDefaultLeftRight() { return 0; }
        public int getDefaultOffset() { return 0; }
        public int getDefaultPattern() { return 0; }
        public int getDefaultPlacement() { return 0; }
        public int getDefaultThickness() { return 0; }
        public int getDefaultTopBottom() { return 0; }
    }

    /** Lipstick textures, keyed by the pattern GUID that names them. */
    public enum LipstickType
    {
        /**
         * The arguments are the key, the texture file name (null for none), and the shimmer,
         * density and colour adjustable flags, in that order.
         */
        NONE("", null, false, false, true),
        /**
         * NONE and MATTE carry no texture file, so their getTexturePath is null and isTextured is
         * false for them.
         */
        MATTE("lipstick_matte", null, false, false, true),
        GLOSS("lipstick_gloss", "gloss.png", false, false, true),
        /**
         * Only SHIMMER and HOLOGRAPHIC are shimmer-adjustable; METALLIC adjusts density only; all
         * six are colour-adjustable.
         */
        SHIMMER("lipstick_shimmer", "shimmer.png", true, true, true),
        HOLOGRAPHIC("lipstick_holographic", "holographic.png", true, true, true),
        METALLIC("lipstick_metallic", "metallic.png", false, true, true);

        private final String key;
        private final String texture;
        private final boolean shimmerAdjustable;
        private final boolean densityAdjustable;
        private final boolean colorAdjustable;

        LipstickType(String key, String texture, boolean shimmerAdjustable, boolean densityAdjustable, boolean colorAdjustable)
        {
            this.key = key;
            this.texture = texture;
            this.shimmerAdjustable = shimmerAdjustable;
            this.densityAdjustable = densityAdjustable;
            this.colorAdjustable = colorAdjustable;
        }

        /**
         * getKey, getGuid, getValue and getId all return the key, which is the pattern GUID that
         * of matches.
         */
        public String getKey() { return key; }
        public String getGuid() { return key; }
        public String getValue() { return key; }
        public String getId() { return key; }
        public String getName() { return name().toLowerCase(Locale.US); }
        /**
         * The index is the declaration position and fromIndex reverses it, so reordering the
         * constants changes the stored indexes.
         */
        public int getIndex() { return ordinal(); }
        /** The texture as the asset loader reads it (the panels load it under this name). */
        public String getTexture() { return getTexturePath(); }
        public String getTextureKey() { return getTexturePath(); }
        /**
         * Null when there is no texture file; otherwise TEXTURE_DIR plus the file name, for
         * example SHIMMER gives TEXTURE_DIR followed by "shimmer.png".
         */
        public String getTexturePath() { return texture != null ? TEXTURE_DIR + texture : null; }
        /**
         * Only SHIMMER and HOLOGRAPHIC give a path here; METALLIC has a texture but returns null
         * because it is not shimmer-adjustable.
         */
        public String getShimmerPath() { return shimmerAdjustable ? getTexturePath() : null; }
        public boolean isShimmerAdjustable() { return shimmerAdjustable; }
        public boolean isDensityAdjustable() { return densityAdjustable; }
        public boolean isColorAdjustable() { return colorAdjustable; }

        /** The type whose key is the given pattern GUID; NONE for an unknown or empty one. */
        public static LipstickType of(String key)
        {
            // TextUtils.isEmpty treats null and empty text alike, so both skip the loop and give
            // NONE.
            if (!TextUtils.isEmpty(key)) {
                for (LipstickType type : values()) {
                    // Checks the key or the constant name, both ignoring case: "lipstick_gloss",
                    // "LIPSTICK_GLOSS" and "gloss" all give GLOSS; the first match in declaration
                    // order wins.
                    if (type.key.equalsIgnoreCase(key) || type.name().equalsIgnoreCase(key)) {
                        return type;
                    }
                }
            }
            return NONE;
        }

        /**
         * Each of these aliases delegates to of, so they share its matching and its NONE fallback.
         */
        public static LipstickType fromKey(String key) { return of(key); }
        public static LipstickType fromId(String id) { return of(id); }
        public static LipstickType fromPattern(String patternGuid) { return of(patternGuid); }
        public static LipstickType getByPatternId(String patternId) { return of(patternId); }
        public static LipstickType parse(String value) { return of(value); }

        public static LipstickType fromIndex(int index)
        {
            // Out-of-range indexes give NONE instead of an exception: 2 gives GLOSS, while -1 or 6
            // give NONE.
            return index >= 0 && index < values().length ? values()[index] : NONE;
        }
    }

    public static final class LipstickInfo
    {
        private final LipstickType type;

        /**
         * A null type is replaced by NONE, so getType never returns null.
         */
        public LipstickInfo(LipstickType type) { this.type = type != null ? type : LipstickType.NONE; }

        public static LipstickInfo defaultInfo() { return new LipstickInfo(LipstickType.NONE); }

        public LipstickType getType() { return type; }
    }

    public static final class LipstickStyle
    {
        public enum Style
        {
            /**
             * The key is what templates store for the style; fromKey reverses it.
             */
            NONE(""), OMBRE("ombre"), UPPER_LOWER("upper_lower"), GLOSSY("glossy");

            private final String key;

            Style(String key) { this.key = key; }

            public String getKey() { return key; }
            public boolean isUpperLower() { return this == UPPER_LOWER; }
            public boolean isGlossy() { return this == GLOSSY; }
            /**
             * NONE and GLOSSY draw one colour; OMBRE and UPPER_LOWER do not.
             */
            public boolean isSingleColor() { return this == NONE || this == GLOSSY; }

            public static Style fromKey(String key)
            {
                // Matches keys ignoring case, so "Ombre" gives OMBRE; null matches no key, because
                // equalsIgnoreCase(null) is false, and falls through to NONE.
                for (Style style : values()) {
                    if (style.key.equalsIgnoreCase(key)) {
                        return style;
                    }
                }
                return NONE;
            }
        }

        private final String guid;
        private final String name;
        private final Style style;
        private final int styleId;

        public LipstickStyle(String guid, String name, Style style, int styleId)
        {
            this.guid = guid;
            this.name = name;
            // Null becomes Style.NONE, so getStyleName, getStyle and getColorMode never meet a
            // null style.
            this.style = style != null ? style : Style.NONE;
            this.styleId = styleId;
        }

        public String getGuid() { return guid; }
        public String getName() { return name; }
        public String getStyleName() { return style.getKey(); }
        public Style getStyle() { return style; }
        public Style getColorMode() { return style; }
        public int getStyleId() { return styleId; }
        /**
         * Returns this object itself, not a separate group object.
         */
        public LipstickStyle getStyleGroup() { return this; }
    }

    /** On/off switches of a pattern (3D brow, camera setting, status, supported modes). */
    public static final class Switch
    {
        /**
         * The Switch holds one flag, and all four accessors return it, so whether it means
         * enabled, supported, photo or live depends only on which Pattern getter built it.
         */
        private final boolean on;

        public Switch(boolean on) { this.on = on; }

        public boolean isEnabled() { return on; }
        public boolean isSupported() { return on; }
        public boolean supportsPhoto() { return on; }
        public boolean supportsLive() { return on; }
    }

    // ---------------------------------------------------------------- colors

    /** One makeup color: an ARGB value with its intensity and texture settings. */
    public static class Color
    {
        /**
         * The fields are package-private, so code in this package sets them directly; the copy
         * constructor must list every one of them.
         */
        int color;
        /**
         * Intensity starts at DEFAULT_INTENSITY, and getValue, getPercent, getOpacity and
         * getWeight all read it.
         */
        int intensity = DEFAULT_INTENSITY;
        int radius;
        int shimmerColor = DEFAULT_SHIMMER_COLOR;
        int shimmerIntensity;
        int shimmerDensity;
        int glitterIntensity;
        int gloss;
        int transparency;
        int shineIntensity;
        int softness;
        int tint;
        /**
         * Index and alpha start at -1 until they are set; getAlpha returns this field, not the
         * alpha bits of color.
         */
        int index = -1;
        int alpha = -1;
        /**
         * The level range starts at a maximum of 100 and a default of 50, the same numbers that
         * Codec.defaultColorData encodes.
         */
        int levelMax = 100;
        int levelDefault = 50;
        int mode;
        boolean shimmer;
        boolean shine;
        boolean selected;
        /**
         * The text fields start as empty text rather than null.
         */
        String id = "";
        String colorCode = "";
        String hairDyeModeName = "";

        public Color() {}

        public Color(int color) { this.color = color; }

        /** A copy of the colour; of none (a makeup item without a colour yet: MakeupItem.setColor(getColor())), the default colour. */
        public Color(Color other)
        {
            // Field initializers run before this body, so a null source leaves every other field
            // at its start value (intensity 50, index -1) and only the colour is set.
            if (other == null) {
                color = DEFAULT_COLOR;
                return;
            }
            // Every field is copied one by one; the String fields are immutable and so can be
            // shared between the copies.
            color = other.color;
            intensity = other.intensity;
            radius = other.radius;
            shimmerColor = other.shimmerColor;
            shimmerIntensity = other.shimmerIntensity;
            shimmerDensity = other.shimmerDensity;
            glitterIntensity = other.glitterIntensity;
            gloss = other.gloss;
            transparency = other.transparency;
            shineIntensity = other.shineIntensity;
            softness = other.softness;
            tint = other.tint;
            index = other.index;
            alpha = other.alpha;
            levelMax = other.levelMax;
            levelDefault = other.levelDefault;
            mode = other.mode;
            shimmer = other.shimmer;
            shine = other.shine;
            selected = other.selected;
            id = other.id;
            colorCode = other.colorCode;
            hairDyeModeName = other.hairDyeModeName;
        }

        public int getColor() { return color; }
        /**
         * getValue returns the intensity, not the colour; the colour comes from getColor or
         * getArgb.
         */
        public int getValue() { return intensity; }
        public void setValue(int value) { intensity = value; }
        public int getArgb() { return color; }
        /**
         * The channels are read from the ARGB int by the Android Color helpers, each in 0..255.
         */
        public int getRed() { return android.graphics.Color.red(color); }
        public int getGreen() { return android.graphics.Color.green(color); }
        public int getBlue() { return android.graphics.Color.blue(color); }
        public int getAlpha() { return alpha; }
        public void setAlpha(int alpha) { this.alpha = alpha; }
        /**
         * Eight upper-case hex digits with alpha first, for example 0xFF5A3E2B gives "FF5A3E2B".
         */
        public String getHexString() { return String.format(Locale.US, "%08X", color); }

        /**
         * Each call converts afresh through Color.colorToHSV: hue is in 0..360, saturation and
         * brightness in 0..1.
         */
        public float getHue() { return hsv()[0]; }
        public float getSaturation() { return hsv()[1]; }
        public float getBrightness() { return hsv()[2]; }

        private float[] hsv()
        {
            float[] hsv = new float[3];
            android.graphics.Color.colorToHSV(color, hsv);
            return hsv;
        }

        public int getIntensity() { return intensity; }
        public void setIntensity(int intensity) { this.intensity = intensity; }
        /**
         * Null becomes DEFAULT_INTENSITY; an int argument picks the int overload above instead.
         */
        public void setIntensity(Integer intensity) { this.intensity = intensity != null ? intensity : DEFAULT_INTENSITY; }
        /**
         * Each of these setters writes the same intensity field as setIntensity.
         */
        public void setColorIntensity(int intensity) { this.intensity = intensity; }
        public void setColorProgress(int intensity) { this.intensity = intensity; }
        public void setStrength(int intensity) { this.intensity = intensity; }
        public int getPercent() { return intensity; }
        public int getOpacity() { return intensity; }
        public int getWeight() { return intensity; }

        public int getRadius() { return radius; }
        public int getShimmerColor() { return shimmerColor; }
        public int getShimmerIntensity() { return shimmerIntensity; }
        public void setShimmerIntensity(int value) { shimmerIntensity = value; }
        public int getShimmerDensity() { return shimmerDensity; }
        public int getGlitterIntensity() { return glitterIntensity; }
        public int getGloss() { return gloss; }
        public int getTransparency() { return transparency; }

        /** The shimmer intensity, or -1 when the color has no shimmer. */
        public int getShimmer() { return shimmer ? shimmerIntensity : -1; }
        public boolean isShimmer() { return shimmer; }
        public boolean hasTexture() { return shimmer || shine; }
        public void setHasShimmer(boolean shimmer) { this.shimmer = shimmer; }
        /**
         * A null Boolean switches shimmer off.
         */
        public void setShimmer(Boolean shimmer) { this.shimmer = shimmer != null && shimmer; }

        /**
         * The setter is the inverse of getShimmer: 30 gives shimmer on with intensity 30, 0 gives
         * on with 0, and -1 or less gives off with 0.
         */
        public void setShimmer(int value)
        {
            // A colour that is off keeps no intensity, so setShimmer(getShimmer()) keeps the
            // on/off state but resets an off colour's intensity to 0.
            shimmer = value > -1;
            shimmerIntensity = Math.max(value, 0);
        }

        public boolean isShine() { return shine; }
        public void setShine(boolean shine) { this.shine = shine; }
        public int getShineIntensity() { return shineIntensity; }
        public void setShineIntensity(int value) { shineIntensity = value; }
        public void setSoftness(int softness) { this.softness = softness; }
        /**
         * A null tint is stored as 0.
         */
        public void setTint(Integer tint) { this.tint = tint != null ? tint : 0; }

        public int getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }
        public int getLevelMax() { return levelMax; }
        public int getLevelDefault() { return levelDefault; }
        public int getMode() { return mode; }
        public boolean isSelected() { return selected; }

        public String getId() { return id; }
        public String getColorId() { return id; }
        public String getColorCode() { return colorCode; }
        /**
         * The thumbnail, palette and pattern GUID getters all return colorCode, not fields of
         * their own.
         */
        public String getThumbKey() { return colorCode; }
        public String getThumbnailId() { return colorCode; }
        public String getPaletteGuid() { return colorCode; }
        public String getPatternGuid() { return colorCode; }

        /** The color and the shimmer colour as the engine takes them. */
        public int[] getEngineColors() { return shimmer ? new int[]{color, shimmerColor} : new int[]{color}; }

        /** Same color value, intensity, gloss and shimmer. */
        public boolean isSameColor(Color other)
        {
            // Only these five values are compared; radius, shimmer colour, index, texts and the
            // other fields are ignored.
            return other != null && color == other.color && intensity == other.intensity && gloss == other.gloss
                    && shimmer == other.shimmer && shimmerIntensity == other.shimmerIntensity;
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality is the ARGB value alone, so two colours with different intensities are
            // equal and collapse in a HashSet; any subclass instance can equal a plain Color.
            return o instanceof Color && ((Color) o).color == color;
        }

        /**
         * The hash is the ARGB value, which stays consistent with equals.
         */
        @Override
        public int hashCode() { return color; }
    }

    /**
     * PaletteColor, ColorItem, MakeupColor and ColorData each add only constructors that pass
     * through to Color, except ColorData, which adds its own fields and helpers.
     */
    public static class PaletteColor extends Color
    {
        public PaletteColor() {}
        public PaletteColor(int color) { super(color); }
        public PaletteColor(Color other) { super(other); }
    }

    public static class ColorItem extends PaletteColor
    {
        public ColorItem() {}
        public ColorItem(int color) { super(color); }
        public ColorItem(Color other) { super(other); }
    }

    public static class MakeupColor extends ColorItem
    {
        public MakeupColor() {}
        public MakeupColor(int color) { super(color); }
        public MakeupColor(Color other) { super(other); }
    }

    public static class ColorData extends MakeupColor
    {
        public ColorData() {}

        public ColorData(int color) { super(color); }

        public ColorData(Color other) { super(other); }

        /** A copy with another intensity. */
        public ColorData(Color other, int intensity)
        {
            // super(other) copies every field first, and only the intensity is then replaced; a
            // null source gives the default colour with the given intensity.
            super(other);
            this.intensity = intensity;
        }

        public ColorData(int color, int intensity, int radius, int shimmerColor, int shimmerIntensity, int gloss,
                         int transparency, int shimmerDensity, int index, String hairDyeModeName)
        {
            // This constructor writes the fields itself; every field it does not set keeps its
            // initializer value, such as levelMax 100.
            this.color = color;
            this.intensity = intensity;
            this.radius = radius;
            this.shimmerColor = shimmerColor;
            this.shimmerIntensity = shimmerIntensity;
            // Shimmer is derived from the intensity: 0 turns it off and 1 or more turns it on, so
            // there is no way to keep an enabled shimmer at 0.
            this.shimmer = shimmerIntensity > 0;
            this.gloss = gloss;
            this.transparency = transparency;
            this.shimmerDensity = shimmerDensity;
            this.index = index;
            this.hairDyeModeName = hairDyeModeName != null ? hairDyeModeName : "";
        }

        /**
         * A colour as a product's colour code gives it: the palette it is named after, the
         * transparency and blend a lipstick code carries (-1 when the code has none), the shimmer,
         * the product's extra options, the index and the hair dye mode; null texts are "".
         */
        public ColorData(int color, int intensity, String paletteName, int transparency, int blend, boolean shimmer,
                         int shimmerIntensity, Extra extra, int index, String hairDyeModeName)
        {
            // Unlike the constructor above, the shimmer flag is taken as given instead of being
            // derived from shimmerIntensity.
            this.color = color;
            this.intensity = intensity;
            this.paletteName = paletteName != null ? paletteName : "";
            this.transparency = transparency;
            this.blend = blend;
            this.shimmer = shimmer;
            this.shimmerIntensity = shimmerIntensity;
            // A null extra becomes an Extra built from empty text, so extra is never null.
            this.extra = extra != null ? extra : Extra.of("");
            this.index = index;
            this.hairDyeModeName = hairDyeModeName != null ? hairDyeModeName : "";
        }

        /**
         * These initializers run before any constructor body, even though they are written below
         * the constructors, so a constructor's assignments override them.
         */
        private String paletteName = "";
        private int blend = -1;
        private Extra extra = Extra.of("");

        /**
         * Null is stored as empty text, the same as in the constructor.
         */
        public void setPaletteName(String paletteName) { this.paletteName = paletteName != null ? paletteName : ""; }

        /** A product colour's extra options, kept as the JSON text they come in. */
        public static final class Extra
        {
            private final String json;

            private Extra(String json) { this.json = json; }

            /**
             * The only way to build an Extra; a null text is stored as empty.
             */
            public static Extra of(String json) { return new Extra(json != null ? json : ""); }
        }

        public String getHairDyeModeName() { return hairDyeModeName; }

        /** The hair dye mode the mode name stands for: "salon" for the salon mode. */
        public UIHairDyeMode getHairDyeMode()
        {
            // An exact, case-sensitive match: only "salon" gives the salon mode, while "Salon",
            // empty text or any other name gives the normal mode.
            return "salon".equals(hairDyeModeName) ? UIHairDyeMode.HAIR_DYE_SALON_MODE : UIHairDyeMode.HAIR_DYE_NORMAL_MODE;
        }

        /**
         * Each of these returns the hair dye mode, not a texture code, GUID or thumbnail value.
         */
        public UIHairDyeMode getTextureCode() { return getHairDyeMode(); }
        public UIHairDyeMode getColorGuid() { return getHairDyeMode(); }
        public UIHairDyeMode getColorNumber() { return getHairDyeMode(); }
        public UIHairDyeMode getThumbParam() { return getHairDyeMode(); }
        public UIHairDyeMode getThumbVariant() { return getHairDyeMode(); }
        public UIHairDyeMode getThumbnailType() { return getHairDyeMode(); }

        /** The options a template color carries, kept as one JSON string. */
        public static final class Codec
        {
            private Codec() {}

            public static String encode(String engineColorString)
            {
                // Base64 of the UTF-8 bytes, with NO_WRAP so the output has no line breaks; null
                // gives empty text.
                return engineColorString == null ? "" : Base64.encodeToString(engineColorString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            }

            public static String encode(String levelMax, String levelDefault, String shimmer, String shimmerIntensity,
                                        String engineColors, String hiddenIntensity, String hairDyeMode)
            {
                // All seven values go in as strings under the keys level_max, level_default,
                // shimmer, shimmer_intensity, engine_colors, hidden_intensity and hair_dye_mode.
                JSONObject json = new JSONObject();
                try {
                    json.put("level_max", levelMax);
                    json.put("level_default", levelDefault);
                    json.put("shimmer", shimmer);
                    json.put("shimmer_intensity", shimmerIntensity);
                    json.put("engine_colors", engineColors);
                    json.put("hidden_intensity", hiddenIntensity);
                    json.put("hair_dye_mode", hairDyeMode);
                } catch (JSONException e) {
                    // JSONObject.put declares a checked JSONException; it is rethrown unchecked,
                    // so callers need no try block.
                    throw new IllegalStateException(e);
                }
                return json.toString();
            }

            public static String encode(int levelMax, int levelDefault, boolean shimmer, int shimmerIntensity,
                                        String engineColors, int hiddenIntensity, String hairDyeMode)
            {
                // Numbers and the flag become decimal text before encoding, for example 100
                // becomes "100" and false becomes "false".
                return encode(String.valueOf(levelMax), String.valueOf(levelDefault), String.valueOf(shimmer),
                        String.valueOf(shimmerIntensity), engineColors, String.valueOf(hiddenIntensity), hairDyeMode);
            }

            public static String defaultColorData()
            {
                // The defaults are a level maximum of 100, a level default of 50, shimmer off at 0
                // and a hidden intensity of 0, the same numbers a new Color starts with.
                return encode(100, 50, false, 0, "", 0, "");
            }
        }

        /** A color in the JSON form that templates store. */
        public static final class ColorJson
        {
            private ColorJson() {}

            public static JSONObject toJson(float hue, float saturation, float brightness, int alpha, String mode, int gloss, String texture)
            {
                JSONObject json = new JSONObject();
                try {
                    // Hue, saturation, brightness, alpha and gloss are stored as JSON numbers, and
                    // mode and texture as the given values.
                    json.put("hue", hue);
                    json.put("saturation", saturation);
                    json.put("brightness", brightness);
                    json.put("alpha", alpha);
                    json.put("mode", mode);
                    json.put("gloss", gloss);
                    json.put("texture", texture);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return json;
            }

            /**
             * The mode is written as decimal text, for example 2 becomes "2".
             */
            public static String encodeMode(int mode) { return String.valueOf(mode); }
        }
    }

    // ---------------------------------------------------------------- palettes

    /** A palette: an identified set of colors from a source. */
    public static class PaletteDescriptor
    {
        /**
         * The id fields start as empty text, not null.
         */
        String guid = "";
        String name = "";
        String skuGuid = "";
        String itemGuid = "";
        String colorSetGuid = "";
        String subtype = "";
        String patternId = "";
        /**
         * A type of 0 means unset, so getType falls back to the colour count.
         */
        int type;
        int colorCount;
        boolean checked;
        SourceType sourceType = SourceType.DEFAULT;
        /**
         * The colour list starts empty; while it stays empty, getColorCount reports the colorCount
         * field instead.
         */
        List<ColorData> colors = new ArrayList<>();
        List<Integer> intensities = new ArrayList<>();
        List<Integer> colorIndexes = new ArrayList<>();
        List<Integer> subPaletteIndexes = new ArrayList<>();

        public PaletteDescriptor() {}

        /**
         * The colour count set here is what getColorCount reports until a colour list is set.
         */
        public PaletteDescriptor(String guid, String name, int colorCount, SourceType sourceType)
        {
            this.guid = guid;
            this.name = name;
            this.colorCount = colorCount;
            this.sourceType = sourceType;
        }

        public String getGuid() { return guid; }
        public String getId() { return guid; }
        public String getKey() { return guid; }
        public String getPaletteId() { return guid; }
        public String getMajorId() { return guid; }
        public String getTypeId() { return guid; }
        public String getName() { return name; }
        public String getSkuGuid() { return skuGuid; }
        public String getItemGuid() { return itemGuid; }
        public String getColorSetGuid() { return colorSetGuid; }
        public String getSubtype() { return subtype; }
        public String getPatternId() { return patternId; }
        /** The palette's type, as the hair panels read it: its number of colours (2: two colours) unless set. */
        public int getType() { return type != 0 ? type : getColorCount(); }
        public boolean isChecked() { return checked; }
        public void setChecked(boolean checked) { this.checked = checked; }
        public SourceType getSourceType() { return sourceType; }

        /** The number of colors the palette holds; that of its color list once it has one. */
        public int getColorCount() { return colors.isEmpty() ? colorCount : colors.size(); }
        /**
         * The count as decimal text, for example "2" for a palette of two colours.
         */
        public String getColorNumber() { return String.valueOf(getColorCount()); }

        /**
         * Returns a read-only view; changes go through setColors.
         */
        public List<ColorData> getColors() { return Collections.unmodifiableList(colors); }
        /**
         * Copies the given list, so later changes to the caller's list do not reach the palette;
         * new ArrayList throws NullPointerException for null, so the list must not be null.
         */
        public void setColors(List<? extends ColorData> colors) { this.colors = new ArrayList<>(colors); }
        /**
         * Unlike getColors, the index and intensity getters return the live lists, so changes made
         * through them stay in the palette.
         */
        public List<Integer> getIntensities() { return intensities; }
        public void setIntensities(List<Integer> intensities) { this.intensities = new ArrayList<>(intensities); }
        public List<Integer> getColorIndexes() { return colorIndexes; }
        public void setColorIndexes(List<Integer> indexes) { this.colorIndexes = new ArrayList<>(indexes); }
        public void setSubPaletteIndexes(List<Integer> indexes) { this.subPaletteIndexes = new ArrayList<>(indexes); }
        public List<Integer> getSubPaletteIndexes() { return subPaletteIndexes; }
    }

    public static class PaletteInfo extends PaletteDescriptor
    {
        public PaletteInfo() {}
        public PaletteInfo(String guid, String name, int colorCount, SourceType sourceType) { super(guid, name, colorCount, sourceType); }
    }

    public static class ColorPalette extends PaletteInfo
    {
        /**
         * One shared instance with empty ids, count 0 and the DEFAULT source.
         */
        public static final ColorPalette NONE = new ColorPalette();

        public ColorPalette() {}
        public ColorPalette(String guid, String name, int colorCount, SourceType sourceType) { super(guid, name, colorCount, sourceType); }
    }

    public static class PaletteData extends ColorPalette
    {
        public PaletteData() {}
        public PaletteData(String guid, String name, int colorCount, SourceType sourceType) { super(guid, name, colorCount, sourceType); }
    }

    public static class Palette extends PaletteData
    {
        public Palette() {}
        public Palette(String guid, String name, int colorCount, SourceType sourceType) { super(guid, name, colorCount, sourceType); }
    }

    public static class ColorDescriptor extends Palette
    {
        /**
         * NONE and EMPTY hold the same values but are distinct objects, and no equals is
         * overridden, so they compare unequal; DEFAULT reports one colour, while EMPTY and
         * ORIGINAL report none.
         */
        public static final ColorDescriptor NONE = new ColorDescriptor();
        public static final ColorDescriptor EMPTY = new ColorDescriptor("", "", 0, SourceType.DEFAULT);
        public static final ColorDescriptor DEFAULT = new ColorDescriptor("default", "", 1, SourceType.DEFAULT);
        public static final ColorDescriptor ORIGINAL = new ColorDescriptor("original", "", 0, SourceType.DEFAULT);

        public ColorDescriptor() {}
        public ColorDescriptor(String guid, String name, int colorCount, SourceType sourceType) { super(guid, name, colorCount, sourceType); }
    }

    // ---------------------------------------------------------------- patterns

    /** A pattern: the shape (masks) a makeup feature draws with, and how it shows in the panels. */
    public static class Pattern
    {
        /**
         * A plain Pattern; PatternData.DEFAULT hides this field and is a separate object with the
         * same GUID.
         */
        public static final Pattern DEFAULT = new Pattern("default");

        String guid = "";
        String skuGuid = "";
        String itemGuid = "";
        String thumbnail = "";
        String imagePath = "";
        String icon = "";
        String skuType = "";
        /** The query key of the pattern's sub type (ItemSubType, e.g. an eyelash pattern's), "" when none is known. */
        String subTypeKey = "";
        /** The pattern's extra information (e.g. a wig's), "" when none is known. */
        String extraInfo = "";
        /**
         * Each pattern gets its own empty name and starts under BeautyMode.UNDEFINED with the
         * DEFAULT source.
         */
        LocalizedString name = new LocalizedString();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        SourceType sourceType = SourceType.DEFAULT;
        EyebrowMode eyebrowMode = EyebrowMode.NONE;
        HiddenInRoom hiddenInRoom = HiddenInRoom.NO;
        DownloadFlag downloadFlag = DownloadFlag.NO;
        WigModelMode wigModelMode = WigModelMode.NONE;
        WigColoringMode wigColoringMode = WigColoringMode.NONE;
        PatternType patternType = PatternType.NONE;
        TextureSupportedMode textureSupportedMode = TextureSupportedMode.NONE;
        /**
         * The lipstick profile and style are new objects for each pattern, defaulting to NONE.
         */
        LipstickInfo lipstickProfile = LipstickInfo.defaultInfo();
        LipstickStyle lipstickStyle = new LipstickStyle("", "", LipstickStyle.Style.NONE, 0);
        float ombreRange;
        float ombreLineOffset;
        float softness;
        float strength;
        boolean brow3d;
        boolean cameraSetting;
        /**
         * enabled and supportsPhoto start true; the other flags start false.
         */
        boolean enabled = true;
        boolean supportsPhoto = true;
        boolean featured;
        boolean isDefault;
        boolean usesSkuName;
        boolean faceArtLayer2;
        List<ColorData> colors = new ArrayList<>();

        public Pattern() {}

        /**
         * Only the GUID is set; every other field keeps its default value.
         */
        public Pattern(String guid) { this.guid = guid; }

        public String getGuid() { return guid; }
        public String getId() { return guid; }
        public String getPatternId() { return guid; }
        public String getPatternGuid() { return guid; }
        public String getMinorId() { return guid; }
        public String getSkuGuid() { return skuGuid; }
        public String getItemGuid() { return itemGuid; }
        public String getSkuType() { return skuType; }
        public String getSubTypeKey() { return subTypeKey; }
        public void setSubTypeKey(String subTypeKey) { this.subTypeKey = subTypeKey; }
        public String getExtraInfo() { return extraInfo; }
        public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }
        public LocalizedString getName() { return name; }
        public LocalizedString getTitle() { return name; }
        public LocalizedString getLocalizedName() { return name; }
        public LocalizedString getDisplayInfo() { return name; }
        public BeautyMode getBeautyMode() { return beautyMode; }
        public String getThumbnail() { return thumbnail; }
        public String getThumbnailPath() { return thumbnail; }
        public String getImagePath() { return imagePath; }
        public String getIcon() { return icon; }
        public SourceType getSourceType() { return sourceType; }
        public boolean isCustom() { return sourceType == SourceType.CUSTOM; }
        /**
         * getType and getModeInfo both return the eyebrow mode.
         */
        public EyebrowMode getType() { return eyebrowMode; }
        public EyebrowMode getModeInfo() { return eyebrowMode; }
        public HiddenInRoom getHiddenInRoom() { return hiddenInRoom; }
        public DownloadFlag getDownloadFlag() { return downloadFlag; }
        public WigModelMode getWigModelMode() { return wigModelMode; }
        public WigColoringMode getWigColoringMode() { return wigColoringMode; }
        public PatternType getPatternType() { return patternType; }
        public TextureSupportedMode getTextureSupportedMode() { return textureSupportedMode; }
        public LipstickInfo getLipstickProfile() { return lipstickProfile; }
        public LipstickStyle getLipstickStyle() { return lipstickStyle; }
        public LipstickStyle getStyleDescriptor() { return lipstickStyle; }
        public float getOmbreRange() { return ombreRange; }
        public float getOmbreLineOffset() { return ombreLineOffset; }
        public float getSoftness() { return softness; }
        public float getStrength() { return strength; }
        /**
         * Each call builds a new Switch from the current flag, so a Switch obtained earlier does
         * not see later changes, for example one made through setEnabled.
         */
        public Switch getBrow3d() { return new Switch(brow3d); }
        public Switch getSetting() { return new Switch(cameraSetting); }
        /**
         * getStatus and getSupportInfo both read the enabled flag, while getSupportFlags reads
         * supportsPhoto.
         */
        public Switch getStatus() { return new Switch(enabled); }
        public Switch getSupportInfo() { return new Switch(enabled); }
        public Switch getSupportFlags() { return new Switch(supportsPhoto); }
        /**
         * Maps the boolean flag onto YES or NO.
         */
        public HiddenInRoom getFaceArtLayer2() { return faceArtLayer2 ? HiddenInRoom.YES : HiddenInRoom.NO; }
        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isFeatured() { return featured; }
        public boolean isDefault() { return isDefault; }
        public boolean usesSkuName() { return usesSkuName; }
        /**
         * A read-only view; the list is filled only by code in this package, such as the static
         * block of PatternData.
         */
        public List<ColorData> getColors() { return Collections.unmodifiableList(colors); }
    }

    public static class PatternData extends Pattern
    {
        /**
         * NONE and EMPTY share a GUID but are distinct objects, so reference checks can tell them
         * apart.
         */
        public static final PatternData NONE = new PatternData("");
        public static final PatternData EMPTY = new PatternData("");
        public static final PatternData DEFAULT = new PatternData("default");
        public static final PatternData SIMPLE = new PatternData("simple");
        public static final PatternData ORIGINAL = new PatternData("original");
        public static final PatternData DEFAULT_COLORS = new PatternData("default_colors");

        static {
            // The static block runs after the static fields above it, so these instances already
            // exist: ORIGINAL is the only preset with the eyebrow mode ORIGINAL, and
            // DEFAULT_COLORS holds one DEFAULT_COLOR entry.
            ORIGINAL.eyebrowMode = EyebrowMode.ORIGINAL;
            DEFAULT_COLORS.colors.add(new ColorData(DEFAULT_COLOR));
        }

        public PatternData() {}

        public PatternData(String guid) { super(guid); }

        /** A template's pattern: its feature, source, SKU, thumbnail and name. */
        public PatternData(String guid, BeautyMode beautyMode, SourceType sourceType, String skuGuid, String thumbnail,
                           LocalizedString name)
        {
            super(guid);
            // Null beauty modes and texts are replaced by UNDEFINED and empty text; sourceType and
            // name are stored as given.
            this.beautyMode = beautyMode != null ? beautyMode : BeautyMode.UNDEFINED;
            this.sourceType = sourceType;
            this.skuGuid = skuGuid != null ? skuGuid : "";
            this.thumbnail = thumbnail != null ? thumbnail : "";
            this.name = name;
        }
    }

    // ---------------------------------------------------------------- masks

    /** One mask layer of a pattern: the image sources and the anchor points of the feature. */
    public static class Mask
    {
        public enum Position
        {
            /**
             * The side or part of the feature that one mask layer covers.
             */
            NONE, UPPER, LOWER, CONTOUR, HIGHLIGHT, LEFT, RIGHT, BOTH
        }

        String guid = "";
        String patternId = "";
        String src = "";
        String secondSrc = "";
        String imageSrc = "";
        String shapeSrc = "";
        String shapeSrc3d = "";
        String featherSrc3d = "";
        String thumbnail = "";
        Position position = Position.NONE;
        int color;
        int eyewearWidth;
        int wigShadowStrength;
        int hairWarpingStrength;
        boolean browGoldenRatio;
        boolean browMatchThickness;
        /**
         * size is final and never reassigned; getSize hands out a copy, so callers cannot change
         * it.
         */
        final Point size = new Point();
        /**
         * The points and values are keyed by the exact lower-case names that the getters use; the
         * lookup is case-sensitive, and setPoint stores the Point it gets, not a copy.
         */
        final java.util.Map<String, Point> points = new java.util.HashMap<>();
        final java.util.Map<String, Integer> values = new java.util.HashMap<>();

        public Mask() {}

        public Mask(String guid, String src, Position position)
        {
            this.guid = guid;
            this.src = src;
            this.position = position != null ? position : Position.NONE;
        }

        /** Sets a named anchor point, like "browhead" or "modelanchorlefteye". */
        public Mask setPoint(String name, Point point) { points.put(name, point); return this; }

        /** Sets a named shape value, like "thickness" or "arch". */
        public Mask setValue(String name, int value) { values.put(name, value); return this; }

        private Point point(String name)
        {
            // A missing name gives a new Point at (0,0), which looks the same as a point that was
            // set to the origin.
            Point p = points.get(name);
            return p != null ? p : new Point();
        }

        private int value(String name, int unset)
        {
            // A missing name gives the getter's own unset value.
            Integer v = values.get(name);
            return v != null ? v : unset;
        }

        public String getGuid() { return guid; }
        public String getPatternId() { return patternId; }
        public String getPath() { return src; }
        public String getSrc() { return src; }
        public String getSecondSrc() { return secondSrc; }
        public String getImageSrc() { return imageSrc; }
        public String getShapeSrc() { return shapeSrc; }
        public String getShapeSrc3d() { return shapeSrc3d; }
        public String getFeatherSrc3d() { return featherSrc3d; }
        public String getThumbnail() { return thumbnail; }
        public Position getPosition() { return position; }
        /**
         * Returns a copy, so callers cannot change the stored size.
         */
        public Point getSize() { return new Point(size); }
        public int getColor() { return color; }
        public int getEyewearWidth() { return eyewearWidth; }
        public int getWigShadowStrength() { return wigShadowStrength; }
        public int getHairWarpingStrength() { return hairWarpingStrength; }
        public boolean isBrowGoldenRatio() { return browGoldenRatio; }
        public boolean isBrowMatchThickness() { return browMatchThickness; }

        /**
         * Each getter reads the named point from the map, so the key spellings here must match
         * what setPoint was given.
         */
        public Point getBasicBrowHead() { return point("basicbrowhead"); }
        public Point getBasicBrowTail() { return point("basicbrowtail"); }
        public Point getBasicBrowTop() { return point("basicbrowtop"); }
        public Point getBasicEyeHead() { return point("basiceyehead"); }
        public Point getBasicEyeTail() { return point("basiceyetail"); }
        public Point getBasicEyeTop() { return point("basiceyetop"); }
        public Point getBrowHead() { return point("browhead"); }
        public Point getBrowTail() { return point("browtail"); }
        public Point getBrowTop() { return point("browtop"); }
        public Point getBrowHead3d() { return point("browhead3d"); }
        public Point getBrowTail3d() { return point("browtail3d"); }
        public Point getBrowTop3d() { return point("browtop3d"); }
        public Point getUpperHead3d() { return point("upperhead3d"); }
        public Point getUpperMiddle3d() { return point("uppermiddle3d"); }
        public Point getUpperTail3d() { return point("uppertail3d"); }
        public Point getLowerHead3d() { return point("lowerhead3d"); }
        public Point getLowerMiddle3d() { return point("lowermiddle3d"); }
        public Point getLowerTail3d() { return point("lowertail3d"); }
        public Point getEyeTop() { return point("eyetop"); }
        public Point getEyeBottom() { return point("eyebottom"); }
        public Point getEyeLeft() { return point("eyeleft"); }
        public Point getEyeRight() { return point("eyeright"); }
        public Point getModelAnchorLeft() { return point("modelanchorleft"); }
        public Point getModelAnchorRight() { return point("modelanchorright"); }
        public Point getModelAnchorLeftTop() { return point("modelanchorlefttop"); }
        public Point getModelAnchorLeftBottom() { return point("modelanchorleftbottom"); }
        public Point getModelAnchorRightTop() { return point("modelanchorrighttop"); }
        public Point getModelAnchorRightBottom() { return point("modelanchorrightbottom"); }
        public Point getModelAnchorLeftEye() { return point("modelanchorlefteye"); }
        public Point getModelAnchorRightEye() { return point("modelanchorrighteye"); }
        public Point getModelAnchorLeftFace() { return point("modelanchorleftface"); }
        public Point getModelAnchorRightFace() { return point("modelanchorrightface"); }

        // Shape values: -1000 (or -1 for the intensities) means "not set", as the callers test.
        public int getArch() { return value("arch", -1000); }
        /**
         * Each of these shape getters uses -1000 as its unset value.
         */
        public int getArchOffset() { return value("archoffset", -1000); }
        public int getCurvature() { return value("curvature", -1000); }
        public int getExtend() { return value("extend", -1000); }
        public int getHelp() { return value("help", -1000); }
        public int getLeft() { return value("left", -1000); }
        public int getRight() { return value("right", -1000); }
        public int getMiddle() { return value("middle", -1000); }
        public int getWidth() { return value("width", -1000); }
        public int getXPos() { return value("xpos", -1000); }
        public int getPencil() { return value("pencil", -1000); }
        public int getLeftRight() { return value("leftright", -1000); }
        public int getTopBottom() { return value("topbottom", -1000); }
        public int getThickness() { return value("thickness", -1000); }
        public int getThicknessOffset() { return value("thicknessoffset", -1000); }
        public int getHeadPosition() { return value("headposition", -1000); }
        public int getTailPosition() { return value("tailposition", -1000); }
        public int getPositionX() { return value("positionx", -1000); }
        public int getPositionY() { return value("positiony", -1000); }
        /**
         * Intensities use -1 as their unset value, as do browDefinition and oversizedRatio.
         */
        public int getShapeIntensity() { return value("shapeintensity", -1); }
        /**
         * An offset falls back to 0 instead of an unset marker, so an unset offset changes
         * nothing.
         */
        public int getIntensityOffset() { return value("intensityoffset", 0); }
        public int getBrowCurvature() { return value("browcurvature", -1000); }
        public int getBrowDefinition() { return value("browdefinition", -1); }
        public int getBrowHeadLocation() { return value("browheadlocation", -1000); }
        public int getBrowTailLocation() { return value("browtaillocation", -1000); }
        public int getBrowPositionX() { return value("browpositionx", -1000); }
        public int getBrowPositionY() { return value("browpositiony", -1000); }
        public int getBrowThickness() { return value("browthickness", -1000); }
        public int getOversizedRatio() { return value("oversizedratio", -1); }
        public int getEyebrowArch() { return value("eyebrowarch", -1000); }
        public int getEyebrowDensity() { return value("eyebrowdensity", -1000); }
        public int getEyebrowLength() { return value("eyebrowlength", -1000); }
        public int getEyebrowThickness() { return value("eyebrowthickness", -1000); }
        public int getEyebrowTilt() { return value("eyebrowtilt", -1000); }
        public int getEyebrowOffsetX() { return value("eyebrowoffsetx", -1000); }
        public int getEyebrowOffsetY() { return value("eyebrowoffsety", -1000); }
        public int getEyebrowSpacing() { return value("eyebrowspacing", -1000); }
        /**
         * Flags are stored as ints, and any value other than 0 is true; eyebrowvisible and
         * positive count as true when unset, while eyebrowmirrored and vertical count as false.
         */
        public boolean isEyebrowMirrored() { return value("eyebrowmirrored", 0) != 0; }
        public boolean isEyebrowVisible() { return value("eyebrowvisible", 1) != 0; }
        public boolean isPositive() { return value("positive", 1) != 0; }
        public boolean isVertical() { return value("vertical", 0) != 0; }
    }

    // ---------------------------------------------------------------- looks

    /** A look (or a style) as the panels list it. */
    public static class PrimitiveResult
    {
        /**
         * NONE and EMPTY hold the same values but are distinct objects; their new and download
         * flags can be changed, and such a change reaches every user of the shared instance.
         */
        public static final PrimitiveResult NONE = new PrimitiveResult("", "", "", 0f, new LocalizedString(), new LocalizedString(), SourceType.DEFAULT, false);
        public static final PrimitiveResult EMPTY = new PrimitiveResult("", "", "", 0f, new LocalizedString(), new LocalizedString(), SourceType.DEFAULT, false);

        private final String guid;
        private final String thumbnailPath;
        private final String version;
        private final float eyebrowStrength;
        private final LocalizedString names;
        private final LocalizedString info;
        private final SourceType sourceType;
        private final boolean supportVideo;
        /**
         * A look starts downloaded, not new, and needing neither a download nor an update.
         */
        private boolean isNew;
        private boolean downloaded = true;
        private boolean downloadRequired;
        private boolean updateRequired;

        public PrimitiveResult(String guid, String thumbnailPath, String version, float eyebrowStrength,
                               LocalizedString names, LocalizedString info, SourceType sourceType, boolean supportVideo)
        {
            // The names and info are stored as given, with no null checks.
            this.names = names;
            this.info = info;
            this.guid = guid;
            this.thumbnailPath = thumbnailPath;
            this.version = version;
            this.eyebrowStrength = eyebrowStrength;
            this.sourceType = sourceType;
            this.supportVideo = supportVideo;
        }

        public String getGuid() { return guid; }
        public String getLookGuid() { return guid; }
        public String getLookId() { return guid; }
        public String getThumbnailPath() { return thumbnailPath; }
        public String getVersion() { return version; }
        public float getEyebrowStrength() { return eyebrowStrength; }
        public LocalizedString getNames() { return names; }
        public LocalizedString getInfo() { return info; }
        public SourceType getSourceType() { return sourceType; }
        public boolean isSupportVideo() { return supportVideo; }
        public boolean isNew() { return isNew; }
        /**
         * setNew and setNewFlag write the same flag.
         */
        public void setNew(boolean isNew) { this.isNew = isNew; }
        public void setNewFlag(boolean isNew) { this.isNew = isNew; }
        public boolean isDownloaded() { return downloaded; }
        public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }
        public boolean isDownloadRequired() { return downloadRequired; }
        public void setDownloadRequired(boolean required) { downloadRequired = required; }
        public boolean isUpdateRequired() { return updateRequired; }
        public void setUpdateRequired(boolean required) { updateRequired = required; }
    }

    // ---------------------------------------------------------------- effects

    /** One effect of a look: a feature with its pattern, palette and colors, shape and params. */
    public static class Effect
    {
        public enum Position
        {
            UNDEFINED(""), LEFT("left"), RIGHT("right"), BOTH("both");

            public final String name;

            Position(String name) { this.name = name; }
        }

        /**
         * The pattern GUID is a public final field, and also the value of getPath, getId,
         * getPatternId and getPrimaryGuid.
         */
        public final String patternGuid;
        private final BeautyMode beautyMode;
        private final List<ColorData> colors;
        private final EffectTemplates.Shape shape;
        private final String paletteId;
        private final EffectTemplates.Params params;

        public Effect(BeautyMode beautyMode, String patternGuid, List<ColorData> colors, EffectTemplates.Shape shape,
                      String paletteId, EffectTemplates.Params params)
        {
            this.beautyMode = beautyMode;
            this.patternGuid = patternGuid;
            // Copies the given list, so later changes to the caller's list do not reach the
            // effect; a null list throws NullPointerException.
            this.colors = new ArrayList<>(colors);
            this.shape = shape;
            this.paletteId = paletteId;
            this.params = params;
        }

        public BeautyMode getBeautyMode() { return beautyMode; }
        public BeautyMode getType() { return beautyMode; }
        public BeautyMode getMode() { return beautyMode; }
        /**
         * Uses the constant name, so the beauty mode must not be null when this is called.
         */
        public String getName() { return beautyMode.name(); }
        public String getPath() { return patternGuid; }
        public String getId() { return patternGuid; }
        public String getPatternId() { return patternGuid; }
        public String getPrimaryGuid() { return patternGuid; }
        /**
         * The secondary GUID is the palette id.
         */
        public String getSecondaryGuid() { return paletteId; }
        public String getPaletteId() { return paletteId; }
        public EffectTemplates.Shape getShape() { return shape; }
        public EffectTemplates.Params getParams() { return params; }
        /**
         * Builds a new TemplateParams from the current shape and params on every call.
         */
        public EffectTemplates.TemplateParams getTemplateParams() { return new EffectTemplates.TemplateParams(shape, params); }
        /**
         * Returns the effect's own copy of the list, not a read-only view.
         */
        public List<ColorData> getColors() { return colors; }
        public int getColorCount() { return colors.size(); }

        /** The shape's intensity; the first color's when the shape has none. */
        public int getIntensity() { return shape.getIntensity() >= 0 || colors.isEmpty() ? shape.getIntensity() : colors.get(0).getIntensity(); }
        /**
         * getLevel and getSizeStrength follow getIntensity: a shape intensity of 40 gives 40; a
         * shape intensity of -1 with a first colour at 70 gives 70; -1 with no colours gives -1.
         */
        public int getLevel() { return getIntensity(); }
        public int getSizeStrength() { return getIntensity(); }
        /**
         * A negative style gives empty text; otherwise the style is written as decimal text, for
         * example 3 gives "3".
         */
        public String getStyleId() { return shape.getStyle() < 0 ? "" : String.valueOf(shape.getStyle()); }
        /**
         * The colour, mask and accessory indexes come straight from the params, and
         * getAccessoryIndex and getSortOrder return the same value.
         */
        public int getColorIndex() { return params.getPaletteColorIndex(); }
        public int getMaskIndex() { return params.getMaskIndex(); }
        public int getAccessoryIndex() { return params.getIndex(); }
        public int getSortOrder() { return params.getIndex(); }
        /**
         * Every effect reports itself as visible.
         */
        public boolean isVisible() { return true; }
        /**
         * The eyebrow shape maps length to the shape's width, arch to its height and tilt to its
         * slant.
         */
        public float getEyebrowLength() { return shape.getWidth(); }
        public float getEyebrowArch() { return shape.getHeight(); }
        public float getEyebrowTilt() { return shape.getSlant(); }
        public float getEyebrowThickness() { return shape.getThickness(); }
        public float getEyebrowDensity() { return shape.getDensity(); }

        public Position getPosition()
        {
            // The param is matched against "left", "right" and "both", ignoring case, so "LEFT"
            // gives LEFT; null matches nothing and gives UNDEFINED.
            String name = params.getPosition();
            for (Position position : Position.values()) {
                if (position.name.equalsIgnoreCase(name)) {
                    return position;
                }
            }
            return Position.UNDEFINED;
        }

        public FoundationIntensityMode getFoundationIntensityMode()
        {
            // Only "enhanced", in any case, gives ENHANCED; null or any other text gives NORMAL.
            return "enhanced".equalsIgnoreCase(params.getFoundationIntensityMode())
                    ? FoundationIntensityMode.ENHANCED : FoundationIntensityMode.NORMAL;
        }
    }
}
