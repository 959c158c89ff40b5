/*
 * Holds an overlay and a touch handler, collected through the builder and read by
 * PanZoomView.applySetting; either may be left null.
 */
package w.panzoomview;

/**
 * What a PanZoomView draws over its image and who handles its touches first.
 */
public final class ViewSetting
{
    /**
     * A null overlay draws nothing over the image, and a null handler leaves every touch to pan
     * and zoom.
     */
    final BaseImageView.OverlayDrawable overlay;
    final PanZoomView.TouchHandler touchHandler;

    private ViewSetting(Builder builder)
    {
        overlay = builder.overlay;
        touchHandler = builder.touchHandler;
    }

    public static final class Builder
    {
        private BaseImageView.OverlayDrawable overlay;
        private PanZoomView.TouchHandler touchHandler;

        public Builder setOverlay(BaseImageView.OverlayDrawable overlay)
        {
            this.overlay = overlay;
            return this;
        }

        public Builder setTouchHandler(PanZoomView.TouchHandler touchHandler)
        {
            this.touchHandler = touchHandler;
            return this;
        }

        public ViewSetting build()
        {
            return new ViewSetting(this);
        }
    }
}
