package w.panzoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one image fitted into the view, moved and scaled by a transform, with an overlay drawn
 * over it in view coordinates.
 *
 * The transform maps image pixels to view pixels as: view = centre of view + scale * (image + t),
 * where t is the translation in image pixels; an image at rest has t = -(image size / 2).
 */
public class BaseImageView extends View
{
    /** The view's size and the image's current scale, handed to the overlay and touch handler. */
    public static class ViewState
    {
        public float width;
        public float height;
        public float scale;
    }

    /** The image's size and orientation, and the transform from image to view. */
    public static class ViewerInfo
    {
        public int imageWidth;
        public int imageHeight;
        public int imageOrientation;
        public final Matrix transform = new Matrix();
    }

    /**
     * Draws over the image. The view it is set on is its callback: invalidateSelf redraws the view,
     * and view points map to image pixels through the view's transform.
     */
    public abstract static class OverlayDrawable extends Drawable
    {
        public abstract void drawOverlay(Canvas canvas, ViewState state);

        /** The view draws the overlay through drawOverlay, with its state. */
        @Override
        public void draw(Canvas canvas)
        {
        }

        /**
         * The image pixel under the view point (x, y), given as fractions of the view's size; with
         * clamp, kept inside the image. Null while the overlay is on no view or the view is not ready.
         */
        public Coordinates.Translation toImageCoordinates(float x, float y, boolean clamp)
        {
            if (!(getCallback() instanceof BaseImageView)) {
                return null;
            }
            BaseImageView view = (BaseImageView) getCallback();
            if (!view.isReady()) {
                return null;
            }
            Matrix inverse = new Matrix();
            view.imageMatrix().invert(inverse);
            float[] point = {x * view.getWidth(), y * view.getHeight()};
            inverse.mapPoints(point);
            Coordinates.Translation translation = new Coordinates.Translation();
            translation.x = clamp ? Math.max(0, Math.min(view.image.getWidth(), point[0])) : point[0];
            translation.y = clamp ? Math.max(0, Math.min(view.image.getHeight(), point[1])) : point[1];
            return translation;
        }
    }

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    protected Bitmap image;
    protected OverlayDrawable overlay;
    protected float fitScale;
    protected float zoom = 1f;
    protected float transX;
    protected float transY;

    public BaseImageView(Context context)
    {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawingImage(Bitmap bitmap)
    {
        image = bitmap;
        zoom = 1f;
        if (bitmap != null) {
            transX = -bitmap.getWidth() / 2f;
            transY = -bitmap.getHeight() / 2f;
        }
        updateFitScale();
        invalidate();
    }

    /** Whether there is an image and the view has been laid out. */
    public boolean isReady()
    {
        return image != null && getWidth() > 0 && getHeight() > 0;
    }

    public float getScale()
    {
        return fitScale * zoom;
    }

    public ViewerInfo getCurImageInfo()
    {
        if (!isReady()) {
            return null;
        }
        ViewerInfo info = new ViewerInfo();
        info.imageWidth = image.getWidth();
        info.imageHeight = image.getHeight();
        info.transform.setValues(new float[]{getScale(), 0, transX, 0, getScale(), transY, 0, 0, 1});
        return info;
    }

    protected ViewState viewState()
    {
        ViewState state = new ViewState();
        state.width = getWidth();
        state.height = getHeight();
        state.scale = getScale();
        return state;
    }

    /** The image-to-view matrix. */
    protected Matrix imageMatrix()
    {
        Matrix m = new Matrix();
        m.setTranslate(transX, transY);
        m.postScale(getScale(), getScale());
        m.postTranslate(getWidth() / 2f, getHeight() / 2f);
        return m;
    }

    private void updateFitScale()
    {
        if (image != null && getWidth() > 0 && getHeight() > 0) {
            fitScale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFitScale();
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return who == overlay || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (image == null || image.isRecycled()) {
            return;
        }
        canvas.drawBitmap(image, imageMatrix(), bitmapPaint);
        if (overlay != null) {
            int save = canvas.save();
            overlay.drawOverlay(canvas, viewState());
            canvas.restoreToCount(save);
        }
    }
}
