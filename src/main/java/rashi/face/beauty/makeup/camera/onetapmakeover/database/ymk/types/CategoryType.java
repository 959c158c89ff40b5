package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types;

import com.pf.ymk.model.BeautyMode;

/**
 * The categories of downloadable content, each with the id the server and the category table
 * know it by. The extras (accessories, wigs, eye makeup, face paint) are the categories of a
 * feature; the looks and collages have none.
 */
public enum CategoryType {
    LOOKS(1, null),
    NATURAL_LOOKS(7420059, null),
    COSTUME_LOOKS(3, null),
    COLLAGES(4, null),
    EYE_SHADOWS(5, BeautyMode.EYE_SHADOW),
    EYE_LINES(6, BeautyMode.EYE_LINES),
    EYE_LASHES(7, BeautyMode.EYE_LASHES),
    FACE_PAINT(8, BeautyMode.FACE_ART),
    WIGS(9, BeautyMode.WIG),
    EYE_WEAR(10, BeautyMode.EYE_WEAR),
    HAIR_BAND(11, BeautyMode.HAIR_BAND),
    NECKLACE(12, BeautyMode.NECKLACE),
    EARRINGS(13, BeautyMode.EARRINGS),
    HAT(14, BeautyMode.HAT);

    private final long id;
    private final BeautyMode beautyMode;

    CategoryType(long id, BeautyMode beautyMode) {
        this.id = id;
        this.beautyMode = beautyMode;
    }

    public long id() {
        return id;
    }

    /** The feature whose items the category holds, or null (looks, collages). */
    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    /** The category's id; -1 for null. */
    public static long getId(CategoryType type) {
        return type != null ? type.id : -1;
    }

    public static long getCategoryId(CategoryType type) {
        return getId(type);
    }

    public static long toId(CategoryType type) {
        return getId(type);
    }

    public static long asValue(CategoryType type) {
        return getId(type);
    }

    public static long of(CategoryType type) {
        return getId(type);
    }

    /** The category of the id, or null. */
    public static CategoryType fromId(long id) {
        for (CategoryType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    /** The extras category of the feature, or null when the feature has none. */
    public static CategoryType fromBeautyMode(BeautyMode mode) {
        for (CategoryType type : values()) {
            if (type.beautyMode != null && type.beautyMode == mode) {
                return type;
            }
        }
        return null;
    }

    /** Whether the type is an extras category (one of a feature). */
    public static boolean isCategory(CategoryType type) {
        return type != null && type.beautyMode != null;
    }
}
