/*
 * Stores six immutable boolean options that are set only through the nested Builder or copied from
 * another instance. Builder fields start false, each setter returns the same builder for chaining,
 * and build snapshots the current values, so later setter calls never change an instance already
 * built.
 */
package com.pf.makeupcam.camera;

/**
 * A set of flag-options.
 */
public class FlagSettings {

    private final boolean mirrored;
    private final boolean flipped;
    private final boolean rotated;
    private final boolean blurred;
    private final boolean smoothed;
    private final boolean stabilized;

    /**
     * Private so that a fresh instance comes only from Builder.build, which passes itself here.
     */
    private FlagSettings(Builder builder) {
        this.mirrored = builder.mirrored;
        this.flipped = builder.flipped;
        this.rotated = builder.rotated;
        this.blurred = builder.blurred;
        this.smoothed = builder.smoothed;
        this.stabilized = builder.stabilized;
    }

    /**
     * Package-private copy; since all fields are primitive and final, the copy and the source can
     * never diverge.
     */
    FlagSettings(FlagSettings source) {
        this.mirrored = source.mirrored;
        this.flipped = source.flipped;
        this.rotated = source.rotated;
        this.blurred = source.blurred;
        this.smoothed = source.smoothed;
        this.stabilized = source.stabilized;
    }

    public boolean getMirrored() {
        return mirrored;
    }

    public boolean getFlipped() {
        return flipped;
    }

    public boolean getRotated() {
        return rotated;
    }

    public boolean getBlurred() {
        return blurred;
    }

    public boolean getSmoothed() {
        return smoothed;
    }

    public boolean getStabilized() {
        return stabilized;
    }

    /**
     * One builder may be reused: calling build again after more setters yields a second,
     * independent instance.
     */
    public static class Builder {

        private boolean mirrored;
        private boolean flipped;
        private boolean rotated;
        private boolean blurred;
        private boolean smoothed;
        private boolean stabilized;

        public Builder setMirrored(boolean mirrored) {
            this.mirrored = mirrored;
            return this;
        }

        public Builder setFlipped(boolean flipped) {
            this.flipped = flipped;
            return this;
        }

        public Builder setRotated(boolean rotated) {
            this.rotated = rotated;
            return this;
        }

        public Builder setBlurred(boolean blurred) {
            this.blurred = blurred;
            return this;
        }

        public Builder setSmoothed(boolean smoothed) {
            this.smoothed = smoothed;
            return this;
        }

        public Builder setStabilized(boolean stabilized) {
            this.stabilized = stabilized;
            return this;
        }

        /**
         * Flags never set stay false, so new Builder().build() returns every option off.
         */
        public FlagSettings build() {
            return new FlagSettings(this);
        }
    }
}
