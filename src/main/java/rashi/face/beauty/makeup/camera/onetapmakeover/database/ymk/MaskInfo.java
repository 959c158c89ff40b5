package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

/**
 * Mask rows of a template: the masks a pattern draws with (tattoo masks among them).
 */
public final class MaskInfo {

    private MaskInfo() {
    }

    /**
     * One mask of a pattern, with the same first fields as a pattern item: the pattern it belongs
     * to, the mask id (its 1-based place in the pattern), its image, the shape as JSON, a
     * thumbnail and the default colour group.
     */
    public static final class MaskRecord {
        private final String patternGuid;
        private final String maskId;
        private final String srcPath;
        private final String shapeJson;
        private final String thumbnailPath;
        private final String defaultColorGroup;

        public MaskRecord(String patternGuid, String maskId, String srcPath, String shapeJson,
                          String thumbnailPath, String defaultColorGroup) {
            this.patternGuid = patternGuid;
            this.maskId = maskId;
            this.srcPath = srcPath;
            this.shapeJson = shapeJson;
            this.thumbnailPath = thumbnailPath;
            this.defaultColorGroup = defaultColorGroup;
        }
    }
}
