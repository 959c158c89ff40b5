/*
 * Describes one makeup template as a tree of immutable records. The top level holds identifiers,
 * mode strings, localized names, palettes and several lists of effect profiles. Each mask wrapper
 * holds a list of MaskLayer entries with the per-layer image paths, anchors and shape values.
 * Every class has a private constructor that sets each String field to "" and each list to an
 * immutable empty list, so a freshly built instance never has a null field.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template.data;

import com.pf.common.json.TypeMarker;

import java.util.Collections;
import java.util.List;

@TypeMarker
public class MakeupTemplate
{
    /**
     * Shared placeholder with every field empty and is_premium false. Its lists are immutable, so
     * callers that add to them get UnsupportedOperationException.
     */
    public static final MakeupTemplate EMPTY = new MakeupTemplate();

    public final String attr_guid;
    public final String attr_thumbnail;
    public final String attr_sku_guid;
    public final String attr_supported_mode;
    public final String attr_texture_supported_mode;
    /**
     * Each LocalizedNames entry can be turned into a locale-keyed JSON object with
     * LocalizedNames.extractNamesToJson. The list may be empty, so readers must check its size
     * before taking an entry.
     */
    public final List<LocalizedNames> name;

    /**
     * The three mask lists share one shape: each element wraps its own list of MaskLayer. A layer
     * is therefore reached through two lists, for example pattern_mask.get(0).mask.get(0).
     */
    public final List<PatternMask> pattern_mask;
    public final List<TattooMask> tattoo_mask;
    public final List<ColoredMask> colored_mask;
    public final List<EyebrowMode> eyebrow_mode;
    public final List<Eyebrow3dMode> eyebrow_mode_3d;
    public final List<LipstickProfile> lipstick_profile;
    /**
     * The wig, room and layer settings below are plain strings, and "" is their default.
     */
    public final String attr_wig_model_mode;
    public final String attr_wig_coloring_mode;
    public final String attr_hidden_in_room;
    public final String attr_face_art_layer2;


    /**
     * Palette entries hold PaletteColor records, which give per-color intensity, radius and text
     * values as strings.
     */
    public final List<Palette> palettes;
    /**
     * The three enlarge values are strings, so any numeric use has to parse them and handle the
     * empty default.
     */
    public final String width_enlarge;
    public final String upper_enlarge;
    public final String lower_enlarge;
    
    /**
     * The only field at this level that is neither a String nor a list, defaulting to false.
     */
    public final boolean is_premium;

    /**
     * Private, so outside code cannot build instances with new; EMPTY is the only instance created
     * here.
     */
    private MakeupTemplate() {
        attr_guid = "";
        attr_thumbnail = "";
        attr_sku_guid = "";
        attr_supported_mode = "";
        attr_texture_supported_mode = "";
        name = Collections.emptyList();
        pattern_mask = Collections.emptyList();
        tattoo_mask = Collections.emptyList();
        colored_mask = Collections.emptyList();
        eyebrow_mode = Collections.emptyList();
        eyebrow_mode_3d = Collections.emptyList();
        lipstick_profile = Collections.emptyList();
        attr_wig_model_mode = "";
        attr_wig_coloring_mode = "";
        attr_hidden_in_room = "";
        attr_face_art_layer2 = "";
        palettes = Collections.emptyList();
        width_enlarge = "";
        upper_enlarge = "";
        lower_enlarge = "";
        is_premium = false;
    }

    /**
     * PatternMask, TattooMask and ColoredMask are identical in shape. Only the MakeupTemplate
     * field that holds them tells them apart.
     */
    @TypeMarker
    public static class PatternMask
    {
        public final List<MaskLayer> mask;

        private PatternMask() {
            mask = Collections.emptyList();
        }
    }

    @TypeMarker
    public static class TattooMask
    {
        public final List<MaskLayer> mask;

        private TattooMask() {
            mask = Collections.emptyList();
        }
    }

    @TypeMarker
    public static class ColoredMask
    {
        public final List<MaskLayer> mask;

        private ColoredMask() {
            mask = Collections.emptyList();
        }
    }

    /**
     * EyebrowMode, Eyebrow3dMode and LipstickProfile likewise match each other, each holding a
     * single type string that defaults to "".
     */
    @TypeMarker
    public static class EyebrowMode
    {
        public final String attr_type;

        private EyebrowMode() {
            attr_type = "";
        }
    }

    @TypeMarker
    public static class Eyebrow3dMode
    {
        public final String attr_type;

        private Eyebrow3dMode() {
            attr_type = "";
        }
    }

    @TypeMarker
    public static class LipstickProfile
    {
        public final String attr_type;

        private LipstickProfile() {
            attr_type = "";
        }
    }

    /**
     * One layer of a mask: image and shape sources, eye, brow and face anchors in both plain and
     * 3D variants, and tuning values. Every attribute is a String, so any numeric one must be
     * parsed by readers; color is the only list.
     */
    @TypeMarker
    public static class MaskLayer
    {
        public final String attr_src;
        public final String attr_imagesrc;
        public final String attr_shapesrc;
        public final String attr_eyebottom;
        public final String attr_eyeleft;
        public final String attr_eyeright;
        public final String attr_eyetop;
        public final String attr_eyeshadowside;
        public final String attr_blend_mode;
        public final String attr_intensity;
        public final String attr_side;
        public final String attr_position;
        public final String attr_defaultcolorguid;
        public final String attr_modelanchorlefteye;
        public final String attr_modelanchorleftface;
        public final String attr_modelanchorrighteye;
        public final String attr_modelanchorrightface;
        public final String attr_wigshadowstrength;
        public final String attr_basicbrowhead;
        public final String attr_basicbrowtail;
        public final String attr_basicbrowtop;
        public final String attr_basiceyehead;
        public final String attr_basiceyetail;
        public final String attr_basiceyetop;
        public final String attr_browhead;
        public final String attr_browtail;
        public final String attr_browtop;
        public final String attr_modelanchorleft;
        public final String attr_modelanchorright;
        public final String attr_eyewearwidth;
        public final String attr_modelanchorlefttop;
        public final String attr_modelanchorleftbottom;
        public final String attr_modelanchorrighttop;
        public final String attr_modelanchorrightbottom;
        public final String attr_defaultcolor;
        public final String attr_secondsrc;
        public final String attr_thumbnail;
        /**
         * The only list field in MaskLayer, holding strings and empty by default.
         */
        public final List<String> color;
        public final String attr_hair_warping_strength;
        public final String attr_obb_path;
        public final String attr_occluder_path;
        
        public final String attr_browpositionx;
        public final String attr_browpositiony;
        public final String attr_browthickness;
        public final String attr_browcurvature;
        public final String attr_browdefinition;
        public final String attr_shapesrc3d;
        public final String attr_browhead3d;
        public final String attr_browtop3d;
        public final String attr_browtail3d;
        public final String attr_basicbrowhead3d;
        public final String attr_basicbrowtop3d;
        public final String attr_basicbrowtail3d;
        public final String attr_basiceyehead3d;
        public final String attr_basiceyetop3d;
        public final String attr_basiceyetail3d;
        public final String attr_oversizedratio;
        public final String attr_upperhead3d;
        public final String attr_uppermiddle3d;
        public final String attr_uppertail3d;
        public final String attr_lowerhead3d;
        public final String attr_lowermiddle3d;
        public final String attr_lowertail3d;
        public final String attr_feathersrc3d;
        public final String attr_browgoldenratio;
        public final String attr_browmatchthickness;
        public final String attr_browheadlocation;
        public final String attr_browtaillocation;

        /**
         * Sets every attribute to "" and color to an immutable empty list. A new final field added
         * to this class needs a line here, or the compiler rejects it as unassigned.
         */
        private MaskLayer() {
            attr_src = "";
            attr_imagesrc = "";
            attr_shapesrc = "";
            attr_eyebottom = "";
            attr_eyeleft = "";
            attr_eyeright = "";
            attr_eyetop = "";
            attr_eyeshadowside = "";
            attr_blend_mode = "";
            attr_intensity = "";
            attr_side = "";
            attr_position = "";
            attr_defaultcolorguid = "";
            attr_modelanchorlefteye = "";
            attr_modelanchorleftface = "";
            attr_modelanchorrighteye = "";
            attr_modelanchorrightface = "";
            attr_wigshadowstrength = "";
            attr_basicbrowhead = "";
            attr_basicbrowtail = "";
            attr_basicbrowtop = "";
            attr_basiceyehead = "";
            attr_basiceyetail = "";
            attr_basiceyetop = "";
            attr_browhead = "";
            attr_browtail = "";
            attr_browtop = "";
            attr_modelanchorleft = "";
            attr_modelanchorright = "";
            attr_eyewearwidth = "";
            attr_modelanchorlefttop = "";
            attr_modelanchorleftbottom = "";
            attr_modelanchorrighttop = "";
            attr_modelanchorrightbottom = "";
            attr_defaultcolor = "";
            attr_secondsrc = "";
            attr_thumbnail = "";
            color = Collections.emptyList();
            attr_hair_warping_strength = "";
            attr_obb_path = "";
            attr_occluder_path = "";
            
            attr_browpositionx = "";
            attr_browpositiony = "";
            attr_browthickness = "";
            attr_browcurvature = "";
            attr_browdefinition = "";
            attr_shapesrc3d = "";
            attr_browhead3d = "";
            attr_browtop3d = "";
            attr_browtail3d = "";
            attr_basicbrowhead3d = "";
            attr_basicbrowtop3d = "";
            attr_basicbrowtail3d = "";
            attr_basiceyehead3d = "";
            attr_basiceyetop3d = "";
            attr_basiceyetail3d = "";
            attr_oversizedratio = "";
            attr_upperhead3d = "";
            attr_uppermiddle3d = "";
            attr_uppertail3d = "";
            attr_lowerhead3d = "";
            attr_lowermiddle3d = "";
            attr_lowertail3d = "";
            attr_feathersrc3d = "";
            attr_browgoldenratio = "";
            attr_browmatchthickness = "";
            attr_browheadlocation = "";
            attr_browtaillocation = "";
        }
    }

    /**
     * palette_guid holds PaletteColor records rather than plain strings.
     */
    @TypeMarker
    public static class Palette
    {
        public final List<PaletteColor> palette_guid;

        private Palette() {
            palette_guid = Collections.emptyList();
        }
    }

    /**
     * A single palette color: intensity and radius attributes plus inner_text, all held as strings
     * that default to "".
     */
    @TypeMarker
    public static class PaletteColor
    {
        public final String attr_color_intensities;
        public final String attr_radius;
        public final String inner_text;

        private PaletteColor() {
            attr_color_intensities = "";
            attr_radius = "";
            inner_text = "";
        }
    }
}
