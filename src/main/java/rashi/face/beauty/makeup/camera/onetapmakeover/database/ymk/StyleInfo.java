package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

/**
 * Style rows of a template: the inner ratio and feather strength a lipstick palette is drawn with.
 */
public final class StyleInfo {

    private StyleInfo() {
    }

    /**
     * A style keeps inner_ratio and feather_strength as the raw strings of the template. The
     * template parser passes empty strings for the second and the last three values; no caller
     * reads them back, so they are not kept.
     */
    public static final class StyleRecord {
        private final String guid;
        private final String innerRatio;
        private final String featherStrength;

        public StyleRecord(String guid, String unused1, String innerRatio, String featherStrength,
                           String unused2, String unused3, String unused4) {
            this.guid = guid;
            this.innerRatio = innerRatio;
            this.featherStrength = featherStrength;
        }

        public String getGuid() {
            return guid;
        }

        public String getInnerRatio() {
            return innerRatio;
        }

        public String getFeatherStrength() {
            return featherStrength;
        }
    }
}
