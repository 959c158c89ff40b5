/*
 * Shared constants and conversions for makeup templates. It translates between tag names and
 * BeautyMode values, parses numeric text with -1 standing for absent input, and fills colour alpha
 * and intensity defaults. The nested enums give pattern positions as combinable bit flags, feature
 * types with their tag and folder names, and locale names with the code map that LocalizedString
 * resolves against. lastValue is a single static value shared by every caller.
 */
package com.pf.ymk.template;

import android.graphics.Point;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateConsts
{
    /**
     * Marks a point that has not been set, using the same -1 sentinel as the parse helpers below.
     */
    public static final  Point     UNSET_POINT = new Point(-1, -1);
    /**
     * Closed range, so both -1 and 1 themselves pass Range.contains.
     */
    public static final Range<Float> UNIT_RANGE  = Range.closed(-1.0f, 1.0f);

    /**
     * Fixed two-element list; ImmutableList throws on any attempt to change it.
     */
    public static final ImmutableList<String> EYEBROW_MODEL_NAMES =
            ImmutableList.of(
                    "Eyebrow_general",
                    "3D_Eyebrow_12"
                    );

    /**
     * One value for the whole process, read and written only through the static accessors below;
     * the last write wins for every reader.
     */
    private static float lastValue;

    public static float getLastValue()
    {
        return lastValue;
    }

    public static void setLastValue(float lastValue)
    {
        TemplateConsts.lastValue = lastValue;
    }

    /**
     * The same 19 tag names, in the same order, as the tagName values of the Type enum below.
     */
    public static final String[] TAG_NAMES = {
            "eye_brow",
            "eye_shadow",
            "eye_line",
            "eye_lash",
            "eye_contact",
            "eye_lid",
            "lipstick",
            "blush",
            "skin_toner",
            "wig",
            "eye_wear",
            "hair_band",
            "necklace",
            "earrings",
            "hat",
            "hair_dye",
            "face_art",
            "mustache",
            "face_contour_pattern"
    };

    /**
     * Null or empty text gives -1; other text is trimmed and parsed, so " 0.5\n" gives 0.5f.
     * Whitespace-only text is not empty, trims to "" and throws NumberFormatException, as does any
     * non-numeric text. A literal "-1" gives the same result as missing input.
     */
    public static float parseFloat(String texts)
    {
        return TextUtils.isEmpty(texts) ? -1 : Float.parseFloat(texts.trim());
    }

    /**
     * Same rules as parseFloat for integers: "" gives -1, " 12 " gives 12, and "1.5" throws
     * NumberFormatException.
     */
    public static int parseInt(String texts)
    {
        return TextUtils.isEmpty(texts) ? -1 : Integer.parseInt(texts.trim());
    }

    /**
     * Like parseInt, but the caller picks the result for null or empty text, e.g. ("", 7) gives 7.
     * Whitespace-only or non-numeric text still throws.
     */
    public static int parseIntOrDefault(
            String texts,
            int defaultValue)
    {
        return !TextUtils.isEmpty(texts) ? Integer.parseInt(texts.trim()) : defaultValue;
    }

    /**
     * Inverse of parseBeautyMode for the modes listed. Any other mode, UNDEFINED and EYE_SPARKLE
     * among them, gives "". Switching on a null mode throws NullPointerException.
     */
    public static String toTagName(BeautyMode beautyMode)
    {
        switch (beautyMode)
        {
            case EYE_ENLARGER:
            {
                return "eye_enlarge";
            }
            case EYE_BROW:
            {
                return "eye_brow";
            }
            case EYE_SHADOW:
            {
                return "eye_shadow";
            }
            case EYE_LINES:
            {
                return "eye_line";
            }
            case EYE_LASHES:
            {
                return "eye_lash";
            }
            case EYE_WEAR:
            {
                return "eye_wear";
            }
            case CONTOUR_NOSE:
            {
                return "nose_enhancement";
            }
            case TEETH_WHITENER:
            {
                return "teeth_whitener";
            }
            case EYE_BAG_REMOVAL:
            {
                return "eye_bag";
            }
            case LIP_STICK:
            {
                return "lipstick";
            }
            case BLUSH:
            {
                return "blush";
            }
            case DOUBLE_EYELID:
            {
                return "eye_lid";
            }
            case SHINE_REMOVAL:
            {
                return "anti_shine";
            }
            case SKIN_TONER:
            {
                return "skin_toner";
            }
            case SKIN_SMOOTHER:
            {
                return "skin_smooth";
            }
            case BLEMISH_REMOVAL:
            {
                return "blemish_removal";
            }
            case FACE_RESHAPER:
            {
                return "face_reshaper";
            }
            case EYE_CONTACT:
            {
                return "eye_contact";
            }
            case RED_EYE_REMOVAL:
            {
                return "red_eye_Removal";
            }
            case WIG:
            {
                return "wig";
            }
            case HAIR_BAND:
            {
                return "hair_band";
            }
            case EARRINGS:
            {
                return "earrings";
            }
            case NECKLACE:
            {
                return "necklace";
            }
            case HAT:
            {
                return "hat";
            }
            case HAIR_DYE:
            {
                return "hair_dye";
            }
            case FACE_ART:
            {
                return "face_art";
            }
            case MUSTACHE:
            {
                return "mustache";
            }
            case FACE_CONTOUR:
            {
                return "face_contour_pattern";
            }
        }
        return "";
    }

    /**
     * Matches exactly and case-sensitively, so "red_eye_Removal" needs its capital R. "Blush" and
     * any unknown tag give UNDEFINED. A null tag throws NullPointerException from the string
     * switch.
     */
    public static BeautyMode parseBeautyMode(String tagName)
    {
        BeautyMode beautyMode;
        switch (tagName)
        {
            case "eye_enlarge":
            {
                beautyMode = BeautyMode.EYE_ENLARGER;
                break;
            }
            case "eye_sparkle":
            {
                beautyMode = BeautyMode.EYE_SPARKLE;
                break;
            }
            case "eye_brow":
            {
                beautyMode = BeautyMode.EYE_BROW;
                break;
            }
            case "eye_shadow":
            {
                beautyMode = BeautyMode.EYE_SHADOW;
                break;
            }
            case "eye_line":
            {
                beautyMode = BeautyMode.EYE_LINES;
                break;
            }
            case "eye_lash":
            {
                beautyMode = BeautyMode.EYE_LASHES;
                break;
            }
            case "eye_wear":
            {
                beautyMode = BeautyMode.EYE_WEAR;
                break;
            }
            case "nose_enhancement":
            {
                beautyMode = BeautyMode.CONTOUR_NOSE;
                break;
            }
            case "teeth_whitener":
            {
                beautyMode = BeautyMode.TEETH_WHITENER;
                break;
            }
            case "eye_bag":
            {
                beautyMode = BeautyMode.EYE_BAG_REMOVAL;
                break;
            }
            case "lipstick":
            {
                beautyMode = BeautyMode.LIP_STICK;
                break;
            }
            case "blush":
            {
                beautyMode = BeautyMode.BLUSH;
                break;
            }
            case "eye_lid":
            {
                beautyMode = BeautyMode.DOUBLE_EYELID;
                break;
            }
            case "anti_shine":
            {
                beautyMode = BeautyMode.SHINE_REMOVAL;
                break;
            }
            case "skin_toner":
            {
                beautyMode = BeautyMode.SKIN_TONER;
                break;
            }
            case "skin_smooth":
            {
                beautyMode = BeautyMode.SKIN_SMOOTHER;
                break;
            }
            case "blemish_removal":
            {
                beautyMode = BeautyMode.BLEMISH_REMOVAL;
                break;
            }
            case "face_reshaper":
            {
                beautyMode = BeautyMode.FACE_RESHAPER;
                break;
            }
            case "eye_contact":
            {
                beautyMode = BeautyMode.EYE_CONTACT;
                break;
            }
            case "red_eye_Removal":
            {
                beautyMode = BeautyMode.RED_EYE_REMOVAL;
                break;
            }
            case "wig":
            {
                beautyMode = BeautyMode.WIG;
                break;
            }
            case "hair_band":
            {
                beautyMode = BeautyMode.HAIR_BAND;
                break;
            }
            case "earrings":
            {
                beautyMode = BeautyMode.EARRINGS;
                break;
            }
            case "necklace":
            {
                beautyMode = BeautyMode.NECKLACE;
                break;
            }
            case "hat":
            {
                beautyMode = BeautyMode.HAT;
                break;
            }
            case "hair_dye":
            {
                beautyMode = BeautyMode.HAIR_DYE;
                break;
            }
            case "face_art":
            {
                beautyMode = BeautyMode.FACE_ART;
                break;
            }
            case "mustache":
            {
                beautyMode = BeautyMode.MUSTACHE;
                break;
            }
            case "face_contour_pattern":
            {
                beautyMode = BeautyMode.FACE_CONTOUR;
                break;
            }
            default:
            {
                beautyMode = BeautyMode.UNDEFINED;
            }
        }
        return beautyMode;
    }

    public static final class PrimitiveDefaults
    {
        /**
         * Replaces only the -1 alpha sentinel with defaultAlpha, changing the entries in place and
         * returning the same list it was given.
         */
        public static List<YMKPrimitiveData.ColorData> fillMissing(
                List<YMKPrimitiveData.ColorData> dest,
                int defaultAlpha)
        {
            for (YMKPrimitiveData.ColorData lipColor : dest)
            {
                if (lipColor.getAlpha() == -1)
                {
                    lipColor.setAlpha(defaultAlpha);
                }
            }
            return dest;
        }

        /**
         * Sets each entry's alpha from the same index of alphas, or defaultAlpha past its end.
         * fillMissing then turns any -1 taken from alphas into the default. Example: three
         * colours, alphas [80, -1] and default 50 give 80, 50, 50. Alphas beyond out's size are
         * ignored.
         */
        public static List<YMKPrimitiveData.ColorData> fillFromList(
                List<YMKPrimitiveData.ColorData> out,
                List<Integer> alphas,
                int defaultAlpha)
        {
            for (int i = 0; i < out.size(); i++)
            {
                out.get(i).setAlpha(i < alphas.size() ? alphas.get(i) : defaultAlpha);
            }
            return fillMissing(out, defaultAlpha);
        }
    }

    /**
     * Each position is a distinct bit (NONE 0, LEFT 1, RIGHT 2, UP 4, DOWN 8, HIGHLIGHT 16,
     * CONTOUR 32), so several fit in one int through combine.
     */
    public static enum PatternPosition
    {
        NONE("", 0),
        LEFT("left", 1),
        RIGHT("right", 2),
        UP("upper", 1 << 2),
        DOWN("lower", 1 << 3),
        HIGHLIGHT("highlight", 1 << 4),
        CONTOUR("contour", 1 << 5),
        ;

        final String tagName;
        final int    position;

        private PatternPosition(
                String tagName,
                int position)
        {
            this.tagName = tagName;
            this.position = position;
        }

        /**
         * Matches tagName case-insensitively, so "Upper" gives UP and "" gives NONE. Null or an
         * unknown tag is logged and throws IllegalArgumentException.
         */
        public static PatternPosition fromTagName(String tagName)
        {
            for (PatternPosition p : PatternPosition.values())
            {
                if (p.tagName.equalsIgnoreCase(tagName))
                {
                    return p;
                }
            }
            Log.e("PatternPosition", "tagName:" + tagName);
            throw new IllegalArgumentException();
        }

        public int getPosition()
        {
            return position;
        }

        /**
         * ORs the bits together: combine(LEFT, UP) is 1 | 4 = 5. No arguments give 0, and a
         * repeated position changes nothing.
         */
        public static int combine(PatternPosition... poses)
        {
            int comb = 0;
            for (PatternPosition p : poses)
            {
                comb |= p.getPosition();
            }
            return comb;
        }
    }

    /**
     * Pairs each feature's tag name with its folder name; HAIR_DYE's folder name is empty.
     */
    public static enum Type
    {
        EYE_BROW("eye_brow", "eyebrow"),
        EYE_SHADOW("eye_shadow", "eyeshadow"),
        EYE_LINE("eye_line", "eyeline"),
        EYE_LASH("eye_lash", "eyelash"),
        EYE_CONTACT("eye_contact", "eyecontact"),
        EYELID("eye_lid", "eyelid"),
        LIPSTICK("lipstick", "lipstick"),
        BLUSH("blush", "blush"),
        SKIN_TONER("skin_toner", "skintoner"),
        WIG("wig", "wig"),
        EYE_WEAR("eye_wear", "eyewear"),
        HAIR_BAND("hair_band", "hairband"),
        NECKLACE("necklace", "necklace"),
        EARRINGS("earrings", "earring"),
        HAT("hat", "hat"),
        HAIR_DYE("hair_dye", ""),
        FACE_ART("face_art", "faceart"),
        MUSTACHE("mustache", "mustache"),
        FACE_CONTOUR_PATTERN("face_contour_pattern", "face_contour_pattern");
        final String tagName;
        public final String folderName;

        private Type(
                String tagName,
                String folderName)
        {
            this.tagName = tagName;
            this.folderName = folderName;
        }

        /**
         * Unlike PatternPosition.fromTagName, this match is case-sensitive and logs nothing. No
         * match, null included, throws IllegalArgumentException.
         */
        public static Type fromTagName(String tag)
        {
            for (Type t: Type.values())
            {
                if (t.tagName.equals(tag))
                {
                    return t;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * The constant names are the keys LocalizedString stores texts under, and the XML element and
     * JSON key names it reads. def is the fallback entry and has no code in CODE_TO_LOCALE.
     */
    public static enum LocaleEnum
    {
        enu, // English
        cht, // zh_TW
        chs, // zh_CN
        jpn, // ja
        kor, // ko
        deu, // de
        esp, // es
        fra, // fr
        ita, // it
        plk, // pl
        ptb, // pt_BR
        ptg, // pt_PT
        prt, // pt
        rus, // ru
        nld, // nl
        idn, // in
        mys, // ms
        tha, // th
        tur, // tr
        fas, // fa

        def
        ;

        /**
         * Enum static fields are set up after the constants, so buildCodeMap can refer to them.
         * Keys are either a bare language ("fr") or language_COUNTRY ("pt_BR"), matching the two
         * lookups in LocalizedString.resolveLocale. Bare "zh" has no entry, so Chinese locales
         * other than zh_TW and zh_CN reach the cht fallback there.
         */
        public static final Map<String, LocaleEnum> CODE_TO_LOCALE = buildCodeMap();
        private static Map<String, LocaleEnum> buildCodeMap()
        {
            Map<String, LocaleEnum> codes = new HashMap<>();
            codes.put("en", enu);
            codes.put("zh_TW", cht);
            codes.put("zh_CN", chs);
            codes.put("ja", jpn);
            codes.put("ko", kor);
            codes.put("de", deu);
            codes.put("es", esp);
            codes.put("fr", fra);
            codes.put("it", ita);
            codes.put("pl", plk);
            codes.put("pt_BR", ptb);
            codes.put("pt_PT", ptg);
            codes.put("pt", prt);
            codes.put("ru", rus);
            codes.put("nl", nld);
            codes.put("in", idn);
            codes.put("ms", mys);
            codes.put("th", tha);
            codes.put("tr", tur);
            codes.put("fa", fas);
            // Read-only view: a put on it throws UnsupportedOperationException.
            return Collections.unmodifiableMap(codes);
        }
    }

    /** Puts an intensity on a feature's colours. */
    public static final class IntensityHelper {
        /**
         * Private, so the helper is used only through its static methods.
         */
        private IntensityHelper() {
        }

        /**
         * Writes the same intensity onto every colour in place; an empty list is left unchanged.
         */
        public static void applyIntensity(List<YMKPrimitiveData.ColorData> colors, int intensity) {
            for (YMKPrimitiveData.ColorData color : colors) {
                color.setIntensity(intensity);
            }
        }

        /** The stored intensity, or the default one when none is stored (-1). */
        public static void applyIntensity(List<YMKPrimitiveData.ColorData> colors, int intensity, int defaultIntensity) {
            // Example: intensity -1 with default 60 sets 60 on each colour, while intensity 30
            // sets 30.
            applyIntensity(colors, intensity != -1 ? intensity : defaultIntensity);
        }
    }
}
