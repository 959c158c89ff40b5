package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pf.ymk.engine.MakeupFaceData;
import com.torletro.youcammakeup.jniproxy.NativeFaceRect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.featurepoints.FeaturePointsDef;

/**
 * Shows the edited photo fitted into the view and scaled by its zoom, with the faces found in it
 * outlined and the selected one marked.
 */
public class ImageViewer extends View {

    /** The colour (alpha, red, green, blue) that eye contact previews are drawn in. */
    public static final int[] EYE_CONTACT_COLOR = {160, 0, 170, 255};

    /** The zoom limits a gesture keeps to. */
    public static final class Limits {
        public final float minScale;
        public final float maxScale;

        Limits(float minScale, float maxScale) {
            this.minScale = minScale;
            this.maxScale = maxScale;
        }
    }

    /** The viewer's zoom (also named PanZoomViewer.ZoomState): the image-to-view matrix and its scale limits. */
    public static final class ZoomState {
        public final Matrix matrix = new Matrix();
        public float minScale = 1.0f;
        public float maxScale = 1.0f;

        /** The scale the matrix applies. */
        public float getScale() {
            final float[] values = new float[9];
            matrix.getValues(values);
            return values[Matrix.MSCALE_X];
        }

        /** Back to the fitted placement at the scale; zoom may go to eight times it. */
        void reset(float fitScale) {
            matrix.setScale(fitScale, fitScale);
            minScale = fitScale;
            maxScale = fitScale * 8;
        }
    }

    /** A view's placement of the image: the matrix from image pixels to view pixels. */
    /** How the photo is fitted to the view. */
    public enum FitOption {
        /** The photo covers the whole view: its shorter side touches the view's edges and the rest is cut off. */
        TOUCH_FROM_OUTSIDE
    }

    /** The viewer's settings: the fit (null: the whole photo fits inside the view). */
    public static final class ImageViewerOptions {
        public FitOption fitOption;
    }

    public static final class ViewTransform {
        public final Matrix matrix;

        public ViewTransform(Matrix matrix) {
            this.matrix = new Matrix(matrix);
        }
    }

    /** What the viewer shows and how: the image, its zoom and its faces. */
    public static final class ViewerHandler {
        /** Told when the viewer's zoom moves. */
        public interface Listener {
            void onZoomChanged(ViewerHandler handler);
        }

        public int imageWidth;
        public int imageHeight;
        /** Clockwise degrees from the image's pixels to the image as shown. */
        public int imageOrientation;
        /** The view rects of the selected face's features; null while they are not known. */
        public Map<FeaturePointsDef.FeaturePoints, RectF> featureRects;
        public ZoomState zoomState = new ZoomState();
        private List<MakeupFaceData> faces;

        /** The faces of the image, or null when none were found. */
        public List<MakeupFaceData> getFaces() {
            return faces;
        }
    }

    /** The faces the viewer outlines and which of them is selected. */
    public final class FaceState {
        private List<MakeupFaceData> faces = Collections.emptyList();
        private int selected = -1;

        public void showFaces(List<MakeupFaceData> faces) {
            this.faces = faces != null ? new ArrayList<>(faces) : Collections.<MakeupFaceData>emptyList();
            refreshInfo();
            invalidate();
        }

        /** Selects the face at the index; an index outside the faces selects none. */
        public void selectFace(int index) {
            selected = index >= 0 && index < faces.size() ? index : -1;
            invalidate();
        }
    }

    public final FaceState faceState = new FaceState();

    protected final ViewerHandler info = new ViewerHandler();
    protected Bitmap bitmap;
    private ImageViewerOptions options = new ImageViewerOptions();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix drawMatrix = new Matrix();

    public ImageViewer(Context context) {
        this(context, null);
    }

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setStrokeWidth(3);
    }

    /** Shows the bitmap from its fitted, unzoomed placement. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        info.imageWidth = bitmap != null ? bitmap.getWidth() : 0;
        info.imageHeight = bitmap != null ? bitmap.getHeight() : 0;
        resetFit();
        refreshInfo();
        invalidate();
    }

    /** Shows the photo from now on as the options say. */
    public void setOptions(ImageViewerOptions options) {
        this.options = options;
        resetFit();
        invalidate();
    }

    public ViewerHandler getInfo() {
        return info;
    }

    /** Brings the handler's faces up to what the viewer shows. */
    public void refreshInfo() {
        info.faces = faceState.faces.isEmpty() ? null : new ArrayList<>(faceState.faces);
    }

    /** Back to the fitted placement: the photo at the fitting scale, centred in the view. */
    protected void resetFit() {
        final float scale = fitScale();
        info.zoomState.reset(scale);
        if (bitmap != null) {
            info.zoomState.matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        }
    }

    /** The scale that fits the whole image into the view. */
    protected float fitScale() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return 1.0f;
        }
        if (options.fitOption == FitOption.TOUCH_FROM_OUTSIDE) {
            return Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetFit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        drawMatrix.set(info.zoomState.matrix);
        canvas.drawBitmap(bitmap, drawMatrix, bitmapPaint);
        for (int i = 0; i < faceState.faces.size(); i++) {
            final MakeupFaceData face = faceState.faces.get(i);
            final NativeFaceRect rect = face != null ? face.getFaceRect() : null;
            if (rect == null) {
                continue;
            }
            final RectF viewRect = new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
            drawMatrix.mapRect(viewRect);
            facePaint.setColor(i == faceState.selected ? Color.GREEN : Color.WHITE);
            canvas.drawRect(viewRect, facePaint);
        }
    }
}
