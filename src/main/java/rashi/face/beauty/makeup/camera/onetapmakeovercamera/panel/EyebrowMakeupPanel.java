package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import com.pf.ymk.model.YMKPrimitiveData.EyebrowMode;

import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

/**
 * What the live eyebrow panels share: the eyebrow's shape values and the color/shape intensity
 * pair that each pattern mode keeps while the user switches patterns.
 */
public final class EyebrowMakeupPanel {
    private EyebrowMakeupPanel() {
    }

    /** The eyebrow's shape intensity and geometry; the panels overwrite them from a mask or a slider. */
    public static final class EyebrowValues {
        public int shape;
        public int arch;
        public int thickness;
        public int leftRight;
        public int topBottom;
        public int pencil;
        public int extend;

        public EyebrowValues(int shape, int arch, int thickness, int leftRight, int topBottom, int pencil, int extend) {
            this.shape = shape;
            this.arch = arch;
            this.thickness = thickness;
            this.leftRight = leftRight;
            this.topBottom = topBottom;
            this.pencil = pencil;
            this.extend = extend;
        }
    }

    /**
     * Gives every pattern mode its starting pair: the user modes the original pattern, the design
     * modes the art design, and the 3D mode the original 3D color with the values' shape.
     */
    public static void initPatterns(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.ValuePair> patterns, EyebrowValues values) {
        final EyebrowsPanel.ValuePair user = new EyebrowsPanel.ValuePair(EyebrowsPanel.originalPattern, EyebrowsPanel.originalPalette);
        final EyebrowsPanel.ValuePair design = new EyebrowsPanel.ValuePair(EyebrowsPanel.artDesignPattern, EyebrowsPanel.artDesignPalette);
        patterns.put(EyebrowsPanel.PatternMode.PERFECT_USER, user);
        patterns.put(EyebrowsPanel.PatternMode.PERFECT_DESIGN, design);
        patterns.put(EyebrowsPanel.PatternMode.SKU_USER, user);
        patterns.put(EyebrowsPanel.PatternMode.SKU_DESIGN, design);
        patterns.put(EyebrowsPanel.PatternMode.THREE_D, new EyebrowsPanel.ValuePair(EyebrowMode.ORIGINAL.get3dColorIntensity(), values.shape));
    }

    /** The mode's pair; a mode without one falls back to the art design's. */
    public static EyebrowsPanel.ValuePair getPattern(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.ValuePair> patterns, EyebrowsPanel.PatternMode mode) {
        return patterns.containsKey(mode) ? patterns.get(mode) : patterns.get(EyebrowsPanel.PatternMode.PERFECT_DESIGN);
    }

    public static void putPattern(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.ValuePair> patterns, EyebrowsPanel.PatternMode mode, int colorIntensity, int shapeIntensity) {
        patterns.put(mode, new EyebrowsPanel.ValuePair(colorIntensity, shapeIntensity));
    }
}
