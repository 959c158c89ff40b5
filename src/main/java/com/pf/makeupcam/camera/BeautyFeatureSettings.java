/*
 * Keeps snapshots of beauty settings that are refreshed from the current BeautyRegistry each time
 * update() is called. EyebrowSettings is a single shared instance holding an immutable
 * EyebrowParams value. When the registry has EYE_BROW enabled, it copies the registry's params;
 * otherwise it falls back to DEFAULT, whose numbers are all zero. FaceShapeSettings copies the
 * enabled flags and intensities of the face reshaper and eye enlarger into plain fields. Each
 * update() reads BeautyRegistry.getCurrent() at call time, so the result depends on whichever
 * registry key is active at that moment.
 */
package com.pf.makeupcam.camera;

import com.torletro.youcammakeup.jniproxy.VN_EyebrowMode;
import com.pf.ymk.model.BeautyMode;

public interface BeautyFeatureSettings {
    /**
     * Pulls the latest values from BeautyRegistry.getCurrent(); implementations keep no reference
     * to the registry between calls.
     */
    void update();

    final class EyebrowSettings implements BeautyFeatureSettings {

        /**
         * Shared snapshot; the constructor is private, so instances can only be created inside
         * this class.
         */
        public static final EyebrowSettings INSTANCE = new EyebrowSettings();

        /**
         * Immutable eyebrow shape value whose fields are final and set only through the
         * package-private constructor, so changing a setting means building a new instance.
         */
        public static final class EyebrowParams {
            /**
             * Baseline used when eyebrows are off: original mode, every numeric field 0 and every
             * flag false. BeautyRegistry also starts its eyebrowParams at this instance.
             */
            final static EyebrowParams DEFAULT = new EyebrowParams(
                    VN_EyebrowMode.EYEBROW_ORIGINAL_MODE,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, false, false, false);

            final VN_EyebrowMode mode;
            final int tilt;
            final int density;
            final int thickness;
            final int length;
            final int arch;
            final int spacing;
            final int offsetX;
            final int offsetY;
            final int smoothness;
            final boolean mirrored;
            final boolean visible;
            final boolean enabled;

            EyebrowParams(final VN_EyebrowMode mode,
                          final int tilt,
                          final int density,
                          final int thickness,
                          final int length,
                          final int arch,
                          final int spacing,
                          final int offsetX,
                          final int offsetY,
                          final int smoothness,
                          final boolean mirrored,
                          final boolean visible,
                          final boolean enabled) {
                this.mode = mode;
                this.tilt = tilt;
                this.density = density;
                this.thickness = thickness;
                this.length = length;
                this.arch = arch;
                this.spacing = spacing;
                this.offsetX = offsetX;
                this.offsetY = offsetY;
                this.smoothness = smoothness;
                this.mirrored = mirrored;
                this.visible = visible;
                this.enabled = enabled;
            }

            public int getTilt() {
                return tilt;
            }

            public int getDensity() {
                return density;
            }

            public int getThickness() {
                return thickness;
            }

            public int getLength() {
                return length;
            }

            public int getArch() {
                return arch;
            }

            public int getSpacing() {
                return spacing;
            }

            public int getOffsetX() {
                return offsetX;
            }

            public int getOffsetY() {
                return offsetY;
            }

            public boolean isMirrored() {
                return mirrored;
            }

            public boolean isVisible() {
                return visible;
            }

            public boolean isEnabled() {
                return enabled;
            }
        }

        /**
         * Never null: it starts at DEFAULT, and update() only assigns DEFAULT or the registry's
         * params, which setEyebrowParams passes through checkNotNull.
         */
        private EyebrowParams current = EyebrowParams.DEFAULT;

        private EyebrowSettings() {
            reset();
        }

        private void reset() {
            current = EyebrowParams.DEFAULT;
        }

        @Override
        public void update() {
            // The registry is read once, so the enabled check and the params come from the same
            // instance even if the current key changes during the call.
            final BeautyRegistry registry = BeautyRegistry.getCurrent();
            if (registry.isEnabled(BeautyMode.EYE_BROW)) {
                current = registry.getEyebrowParams();
            } else {
                // Turning eyebrows off restores DEFAULT instead of keeping the last params, so
                // turning EYE_BROW back on picks up whatever the registry holds at that time.
                reset();
            }
        }

        public EyebrowParams getCurrent() {
            return current;
        }
    }

    /** Face reshape and eye enlarge settings. */
    @keep.annotation.KeepClass
    final class FaceShapeSettings implements BeautyFeatureSettings {

        /**
         * Shared instance that has both features off and zero intensities until update() is called
         * on it.
         */
        public static final FaceShapeSettings NULL = new FaceShapeSettings();

        boolean is_face_reshape_enabled;
        boolean is_enlarge_eye_enabled;
        int face_reshape_intensity;
        int enlarge_eye_intensity;

        FaceShapeSettings() {
        }

        @Override
        public void update() {
            final BeautyRegistry beautyRegistry = BeautyRegistry.getCurrent();

            is_face_reshape_enabled = beautyRegistry.isEnabled(BeautyMode.FACE_RESHAPER);
            // Intensity is forced to 0 when the mode is disabled. When the mode is enabled but the
            // registry has no stored intensity, getIntensity returns -1000, and that value is kept
            // as is.
            face_reshape_intensity = is_face_reshape_enabled ? beautyRegistry.getIntensity(BeautyMode.FACE_RESHAPER) : 0;

            is_enlarge_eye_enabled = beautyRegistry.isEnabled(BeautyMode.EYE_ENLARGER);
            enlarge_eye_intensity = is_enlarge_eye_enabled ? beautyRegistry.getIntensity(BeautyMode.EYE_ENLARGER) : 0;
        }

    }
}
