/*
 * Chooses the Android layout resource for a SKU series item from a beauty mode. findByMode maps a
 * BeautyMode to one of four constants, each holding one of three shared Layout instances. The
 * Layout then picks a resource id from its video flag or from the accessibility flag the caller
 * passes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import com.pf.ymk.model.BeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

enum SkuResources {
    GENERAL(BeautyMode.UNDEFINED, Layout.defaultLayout),
    FACE_CONTOUR_PATTERN(BeautyMode.FACE_CONTOUR, Layout.faceContourLayout),
    /**
     * Shares one Layout instance with FACE_CONTOUR_PATTERN, so both modes get the face contour
     * item layout.
     */
    EYE_SHADOW(BeautyMode.EYE_SHADOW, Layout.faceContourLayout),
    EYE_CONTACT(BeautyMode.EYE_CONTACT, Layout.eyeContactLayout),
    ;

    final BeautyMode mFeature;
    final Layout mLayout;

    SkuResources(final BeautyMode feature, final Layout layout) {
        mFeature = feature;
        mLayout = layout;
    }

    public Layout getLayout() {
        return mLayout;
    }

    /**
     * Scans constants in declaration order with reference equality and returns the first match;
     * any mode no constant holds falls back to GENERAL, the same result as passing UNDEFINED.
     */
    public static SkuResources findByMode(final BeautyMode feature) {
        for (final SkuResources skuResources : values()) {
            if (skuResources.mFeature == feature) {
                return skuResources;
            }
        }
        return GENERAL;
    }

    public static class Layout {
        /**
         * Each layout is a single static instance shared by every constant and caller that uses
         * it.
         */
        private static final Layout defaultLayout = new Layout();
        private static final Layout faceContourLayout = new Layout() {
            @Override
            public int getLayoutResId() {
                return R.layout.item_sku_series_face_contour;
            }
        };
        private static final Layout eyeContactLayout = new Layout() {
            @Override
            public int getLayoutResId() {
                return R.layout.item_sku_series_eye_contact;
            }
        };

        /**
         * Changed through setVideoMode on a shared instance, so every holder of that Layout sees
         * the change; only the base getLayoutResId reads it, and both subclasses ignore it.
         */
        private boolean videoMode;

        public int getLayoutResId() {
            return videoMode ? R.layout.item_sku_series_video : R.layout.item_sku_series;
        }

        public void setVideoMode(final boolean isVideoMode) {
            videoMode = isVideoMode;
        }

        public int getPerfectLayoutResId() {
            return R.layout.item_sku_perfect_series;
        }

        /**
         * Not overridden, so all three layouts return the same ids here and from the other live
         * and perfect getters.
         */
        public int getLiveLayoutResId(final boolean hasAccessibilityFeature) {
            return hasAccessibilityFeature ?
                    R.layout.item_live_sku_series_accessibility : R.layout.item_live_sku_series;
        }

        public int getLiveOneBrandLayoutResId(final boolean hasAccessibilityFeature) {
            return hasAccessibilityFeature ?
                    R.layout.item_live_one_brand_sku_series_accessibility :
                    R.layout.item_live_one_brand_sku_series;
        }
    }
}
