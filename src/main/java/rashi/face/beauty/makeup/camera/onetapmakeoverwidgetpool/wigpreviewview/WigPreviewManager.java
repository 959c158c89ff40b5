package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.wigpreviewview;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The wig panel's preview: the preview image of the wig being placed and the WigView that shows
 * it. The makeup engine makes the preview image (not rebuilt: the stand-in engine makes none, so
 * the view shows no wig).
 */
public final class WigPreviewManager {

    private static final WigPreviewManager INSTANCE = new WigPreviewManager();

    private WigView view;
    private Bitmap previewBitmap;
    private boolean enabled = true;

    private WigPreviewManager() {
    }

    public static WigPreviewManager getInstance() {
        return INSTANCE;
    }

    /** The view that shows the preview from now on (null: none). */
    public void attachView(WigView view) {
        this.view = view;
    }

    /** Drops the preview image; the next apply makes a new one. */
    public void reset() {
        previewBitmap = null;
    }

    /** While disabled, show() leaves the view as it is. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The view shows no wig. */
    public void clear() {
        if (view != null) {
            view.clearState();
        }
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    /** Shows the preview image on the view. */
    public void show() {
        if (view != null && enabled) {
            view.setVisibility(View.VISIBLE);
            update();
        }
    }

    /** Draws the view again with the current preview image. */
    public void update() {
        if (view != null) {
            view.setPreview(previewBitmap);
        }
    }
}
