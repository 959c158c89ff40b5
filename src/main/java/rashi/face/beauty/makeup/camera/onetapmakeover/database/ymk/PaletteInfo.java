package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

import android.content.ContentValues;

/**
 * Palette rows of a template that tie a palette to its styles.
 */
public final class PaletteInfo {

    private PaletteInfo() {
    }

    /**
     * A palette's style: the palette, the style guid, and its inner ratio, feather strength and
     * shine intensity as numbers.
     */
    public static final class PaletteStyleRecord {
        private final String paletteGuid;
        private final String styleGuid;
        private final int innerRatio;
        private final int featherStrength;
        private final int shineIntensity;

        public PaletteStyleRecord(String paletteGuid, String styleGuid, int innerRatio, int featherStrength,
                                  int shineIntensity) {
            this.paletteGuid = paletteGuid;
            this.styleGuid = styleGuid;
            this.innerRatio = innerRatio;
            this.featherStrength = featherStrength;
            this.shineIntensity = shineIntensity;
        }

        public String getStyleGuid() {
            return styleGuid;
        }

        public int getInnerRatio() {
            return innerRatio;
        }

        public int getFeatherStrength() {
            return featherStrength;
        }

        /** The row as the PaletteStyleInfo table stores it. */
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("palette_guid", paletteGuid);
            values.put("style_guid", styleGuid);
            values.put("inner_ratio", innerRatio);
            values.put("feather_strength", featherStrength);
            values.put("shine_intensity", shineIntensity);
            return values;
        }
    }
}
