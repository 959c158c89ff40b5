/*
 * Immutable carrier of seven eyebrow slider values, filled through the nested Builder's chained
 * setters and fixed by build. Any slider left unset reads 0, and the values pass through without
 * range checks.
 */
package com.pf.makeupcam.camera;

/**
 * The eyebrow shape that goes with an eyebrow effect as its payload: the slider values of the
 * eyebrow panels (arch, thickness, position, shape intensity, pencil and extension).
 */
public final class EyebrowPayload {
    public final int arch;
    public final int thickness;
    public final int leftRight;
    public final int topBottom;
    public final int shapeIntensity;
    public final int pencil;
    public final int extend;

    /**
     * Takes a snapshot of the builder, so later builder changes do not reach a payload already
     * built.
     */
    private EyebrowPayload(Builder builder) {
        arch = builder.arch;
        thickness = builder.thickness;
        leftRight = builder.leftRight;
        topBottom = builder.topBottom;
        shapeIntensity = builder.shapeIntensity;
        pencil = builder.pencil;
        extend = builder.extend;
    }

    /**
     * Starts with all seven values at 0; each setter overwrites one value and returns the same
     * builder, so calls chain in any order.
     */
    public static final class Builder {
        private int arch;
        private int thickness;
        private int leftRight;
        private int topBottom;
        private int shapeIntensity;
        private int pencil;
        private int extend;

        public Builder setArch(int arch) {
            this.arch = arch;
            return this;
        }

        public Builder setThickness(int thickness) {
            this.thickness = thickness;
            return this;
        }

        public Builder setLeftRight(int leftRight) {
            this.leftRight = leftRight;
            return this;
        }

        public Builder setTopBottom(int topBottom) {
            this.topBottom = topBottom;
            return this;
        }

        public Builder setShapeIntensity(int shapeIntensity) {
            this.shapeIntensity = shapeIntensity;
            return this;
        }

        public Builder setPencil(int pencil) {
            this.pencil = pencil;
            return this;
        }

        public Builder setExtend(int extend) {
            this.extend = extend;
            return this;
        }

        /**
         * Returns a fresh payload on each call; building twice from one builder gives two separate
         * objects that hold equal values.
         */
        public EyebrowPayload build() {
            return new EyebrowPayload(this);
        }
    }
}
