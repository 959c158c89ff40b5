package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import com.pf.ymk.model.BeautyMode;

/**
 * Which panel of the live camera shows a beauty mode: the live category of the mode's feature.
 */
public final class LivePanelTypes {
    private LivePanelTypes() {
    }

    /**
     * The name of the live category whose panel shows the mode's feature; "" when the live camera
     * has no panel for it (a mode without a SKU feature, or one no category lists).
     */
    public static String getPanelType(BeautyMode mode) {
        if (mode == null || !mode.hasSku()) {
            return "";
        }
        final LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromFeatureName(mode.getFeatureType().toString());
        return category == LiveCategoryCtrl.LiveCategory.NONE ? "" : category.name();
    }
}
