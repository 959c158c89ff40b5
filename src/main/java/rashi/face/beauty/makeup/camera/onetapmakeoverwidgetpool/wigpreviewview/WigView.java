package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.wigpreviewview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;

/**
 * The wig's preview over the editor's photo: it draws the preview image WigPreviewManager hands
 * it over the photo viewer's area and takes the touches that place the wig.
 */
public class WigView extends View {

    /** The wig's delete action: whether it can delete now, and the delete. */
    public interface OnDeleteClickListener {
        void onDeleteClick();

        boolean canDelete();
    }

    /** The touches on the preview (the drags that place the wig). */
    public interface WigTouchListener extends View.OnTouchListener {
    }

    private OnDeleteClickListener deleteClickListener;
    private ImageViewer imageViewer;
    private Bitmap preview;

    public WigView(Context context) {
        super(context);
    }

    public WigView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteClickListener = listener;
    }

    /** The photo viewer whose photo the preview lies over. */
    public void setImageViewer(ImageViewer viewer) {
        this.imageViewer = viewer;
    }

    /** Drops the preview: the view shows no wig. */
    public void clearState() {
        preview = null;
        invalidate();
    }

    void setPreview(Bitmap bitmap) {
        preview = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (preview != null && !preview.isRecycled() && imageViewer != null) {
            canvas.drawBitmap(preview, null, new android.graphics.Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
