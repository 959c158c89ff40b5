/*
 * Immutable value object made through its nested Builder: the setters chain, then build copies the
 * builder's seven ints into final fields. Fields never set stay 0, and no value is checked or
 * clamped on the way in.
 */
package com.pf.makeupcam.camera;

/**
 * The eyebrow mask's placement that the live eyebrow panel hands with its effect: the mask's
 * width, its left, right and middle points, the shape intensity, the help line and the x position.
 */
public final class EyebrowEffectSetting {
    /**
     * Public and final, so callers read the values directly; there are no getters.
     */
    public final int width;
    public final int left;
    public final int right;
    public final int middle;
    public final int shape;
    public final int help;
    public final int xPos;

    /**
     * Copies each builder field once, so changing the builder after build leaves this instance as
     * it was, and one builder can make several settings.
     */
    private EyebrowEffectSetting(Builder builder) {
        width = builder.width;
        left = builder.left;
        right = builder.right;
        middle = builder.middle;
        shape = builder.shape;
        help = builder.help;
        xPos = builder.xPos;
    }

    public static final class Builder {
        private int width;
        private int left;
        private int right;
        private int middle;
        private int shape;
        private int help;
        private int xPos;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setLeft(int left) {
            this.left = left;
            return this;
        }

        public Builder setRight(int right) {
            this.right = right;
            return this;
        }

        public Builder setMiddle(int middle) {
            this.middle = middle;
            return this;
        }

        public Builder setShape(int shape) {
            this.shape = shape;
            return this;
        }

        public Builder setHelp(int help) {
            this.help = help;
            return this;
        }

        public Builder setXPos(int xPos) {
            this.xPos = xPos;
            return this;
        }

        /**
         * Each call makes a new instance; if a setter was called twice before it, only the last
         * value is kept.
         */
        public EyebrowEffectSetting build() {
            return new EyebrowEffectSetting(this);
        }
    }
}
