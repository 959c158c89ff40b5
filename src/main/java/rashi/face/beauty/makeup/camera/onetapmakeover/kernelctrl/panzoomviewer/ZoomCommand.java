package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer;

import android.graphics.PointF;

/**
 * A zoom for the viewer to make: to a scale, about a point of the view, at once or animated.
 */
public final class ZoomCommand {

    /** Zoom to the scale so that the center point comes to the middle of the view. */
    public static final int MODE_ZOOM = 1;

    final int mode;
    final PointF center;
    /** The scale to start from; below zero, the viewer's current scale. */
    final float fromScale;
    final float scale;
    final boolean animated;
    final boolean smooth;
    final long duration;

    private ZoomCommand(Builder builder) {
        this.mode = builder.mode;
        this.center = builder.center;
        this.fromScale = builder.fromScale;
        this.scale = builder.scale;
        this.animated = builder.animated;
        this.smooth = builder.smooth;
        this.duration = builder.duration;
    }

    public static final class Builder {
        private int mode = MODE_ZOOM;
        private PointF center = new PointF();
        private float fromScale = -1.0f;
        private float scale = 1.0f;
        private boolean animated;
        private boolean smooth;
        private long duration;

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setCenter(PointF center) {
            this.center = new PointF(center.x, center.y);
            return this;
        }

        public Builder setFromScale(float fromScale) {
            this.fromScale = fromScale;
            return this;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** Eases the animation in and out rather than running it at one speed. */
        public Builder setSmooth(boolean smooth) {
            this.smooth = smooth;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public ZoomCommand build() {
            return new ZoomCommand(this);
        }
    }
}
