/*
 * Maps a makeup definition tree parsed through ModelX. There is one optional section per makeup
 * category, each holding patterns, palettes and colors, plus a list of presets that bundle
 * effects, categories and localized names. getMakeupBases gathers the sections that are present,
 * so callers can walk them without naming each field.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.ModelX;

import java.util.ArrayList;

public class Makeup extends ModelX {

    /**
     * Each category has its own empty MakeupBase subclass, which gives every section a distinct
     * type while they all share patterns, palettes and colors.
     */
    public Eye_shadow eye_shadow;
    public static class Eye_shadow extends MakeupBase{}

    public Eye_line eye_line;
    public static class Eye_line extends MakeupBase{}

    public Eye_lash eye_lash;
    public static class Eye_lash extends MakeupBase{}

    public Lipstick lipstick;
    public static class Lipstick extends MakeupBase{}

    public Blush blush;
    public static class Blush extends MakeupBase{}

    public Eye_brow eye_brow;
    public static class Eye_brow extends MakeupBase{}

    public Face_art face_art;
    public static class Face_art extends MakeupBase{}

    public Skin_toner skin_toner;
    public static class Skin_toner extends MakeupBase{}

    public Mustache mustache;
    public static class Mustache extends MakeupBase{}

    public ArrayList<Preset> presets;
    /**
     * A preset ties its guid, mode, thumbnail and look type attributes to a list of effects and to
     * localized categories, name and description.
     */
    public static class Preset extends ModelX {
        public Attribute guid;
        public Attribute supported_mode;
        public Attribute thumbnail;
        public Attribute look_type;
        public ArrayList<Effect> effects;

        public ArrayList<Look_category> look_categories;

        public Name name;

        public Description description;
    }

    /**
     * Each effect holds palette and pattern guids, an effect type and a hidden intensity as
     * ValueElements, plus lists of intensities and colors.
     */
    public static class Effect extends ModelX {
        public ValueElement palette_guid;
        public ValueElement pattern_guid;
        public ValueElement hidden_intensity;
        public ValueElement effect_type;
        public ArrayList<Color_intensity> color_intensities;
        public ArrayList<Color> colors;
    }

    /**
     * These three add nothing to Localized; they only give each use its own type.
     */
    public static class Look_category extends Localized{}

    public static class Name extends Localized{}

    public static class Description extends Localized{}

    public static class MakeupBase extends ModelX {
        public ArrayList<Pattern> patterns;
        public ArrayList<Palette> palettes;

        public ArrayList<Color> colors;
    }

    /**
     * A pattern's masks list image sources, a position and anchor attributes grouped by eye and
     * brow, each held as an Attribute.
     */
    public static class Pattern extends ModelX {
        public Attribute guid;
        public Attribute thumbnail;
        public ArrayList<Mask> pattern_mask;
        public static class Mask extends ModelX {
            public Attribute src;
            public Attribute shapesrc;
            public Attribute position;
            public Attribute modelanchorlefttop;

            public Attribute eyetop;
            public Attribute eyeright;
            public Attribute eyeleft;
            public Attribute eyebottom;

            public Attribute basiceyetop;
            public Attribute basiceyetail;
            public Attribute basiceyehead;

            public Attribute browtop;
            public Attribute browtail;
            public Attribute browhead;

            public Attribute basicbrowtop;
            public Attribute basicbrowtail;
            public Attribute basicbrowhead;
        }
    }

    /**
     * A palette lists its colors and its pattern entries, and each pattern entry adds a
     * color_intensities attribute to its value.
     */
    public static class Palette extends ModelX {
        public Attribute guid;

        public ArrayList<Pattern_guid> patterns;
        public static class Pattern_guid extends ValueElement {
            public Attribute color_intensities;
        }

        public ArrayList<Color> colors;
    }

    public static class Color extends ValueElement {}
    public static class Color_intensity extends ValueElement {}
    /**
     * Holds one ValueElement per language code, plus a def entry.
     */
    public static class Localized extends ModelX {
        public ValueElement chs;
        public ValueElement enu;
        public ValueElement cht;
        public ValueElement deu;
        public ValueElement esp;
        public ValueElement fra;
        public ValueElement idn;
        public ValueElement ita;
        public ValueElement jpn;
        public ValueElement kor;
        public ValueElement mys;
        public ValueElement nld;
        public ValueElement prt;
        public ValueElement rus;
        public ValueElement tha;
        public ValueElement tur;
        public ValueElement def;
    }

    /**
     * Builds a new list in a fixed order, eye_shadow first and mustache last, and skips null
     * sections. When no section is set, it returns an empty list, never null.
     */
    public ArrayList<MakeupBase> getMakeupBases(){
        ArrayList<MakeupBase> makeups = new ArrayList<MakeupBase>();
        if(eye_shadow !=null)
            makeups.add(eye_shadow);
        if(eye_line!=null)
            makeups.add(eye_line);
        if(eye_lash!=null)
            makeups.add(eye_lash);
        if(lipstick!=null)
            makeups.add(lipstick);
        if(blush!=null)
            makeups.add(blush);
        if(eye_brow!=null)
            makeups.add(eye_brow);
        if(face_art!=null)
            makeups.add(face_art);
        if(skin_toner!=null)
            makeups.add(skin_toner);
        if(mustache!=null)
            makeups.add(mustache);

        return makeups;
    }
}
