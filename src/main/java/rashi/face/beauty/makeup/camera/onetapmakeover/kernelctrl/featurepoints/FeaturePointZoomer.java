package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.featurepoints;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.pf.common.base.Preconditions2;
import com.pf.ymk.engine.MakeupFaceData;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ZoomCommand;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;

public class FeaturePointZoomer {
    public static final class ZoomTarget {
        public final PointF center;
        public final float scale;

        public ZoomTarget(final PointF center, final float scale) {
            this.center = center;
            this.scale = scale;
        }
    }

    /**
     * Zooms the viewer onto a feature area and returns the resulting scale and zoom center. The
     * area is chosen in this order: the feature's own rect, then the current face's rect, then the
     * whole image. The zoom is applied here, not only computed.
     */
    public static ZoomTarget computeZoomTarget(final PanZoomViewer viewer, final FeaturePointsDef.FeatureSets featureSet, final FeaturePointsDef.FeaturePoints featurePoint) {
        viewer.refreshInfo();

        final ImageViewer.ViewerHandler handler = Preconditions2.checkNotNull(viewer.getInfo());

        RectF faceViewRect = null;

        // we need to zoom face area
        if (handler.featureRects == null) {
            // do nothing
        } else  {
            faceViewRect = handler.featureRects.get(featurePoint);
        }

        //we need to zoom face area
        if (faceViewRect == null) {
            // Normalized coordinates, so (0,0)-(1,1) covers the whole image.
            faceViewRect = new RectF(0, 0, 1, 1); // zoom whole image
            // retrieve proper zoom position
            if (handler.getFaces() != null) {
                final List<MakeupFaceData> temp = new ArrayList<>();
                // Only the current face is normalized; it is wrapped in a list because
                // normalizeFaces takes a list.
                temp.add(handler.getFaces().get(FaceDataUnit.getCurrentIndex()));
                final MakeupFaceData face = VenusHelper.mapFaces(handler.imageWidth, handler.imageHeight, temp, handler.imageOrientation).get(0);
                faceViewRect = new RectF(face.getFaceRect().getLeft(), face.getFaceRect().getTop(),
                        face.getFaceRect().getRight(), face.getFaceRect().getBottom());
                // Only the bottom edge moves, down to the chin's y, when the chin lies below
                // the rect.
                if (face.getMakeupData().getChin().getCenter().getY() > faceViewRect.bottom) {
                    // zoom with normalized base point, should be (0,0) > (1,1)
                    faceViewRect.bottom = face.getMakeupData().getChin().getCenter().getY();
                }
            }
        }
        // four fifths of the total width
        float targetFaceWidthRatio = viewer.getWidth() * 4 / 5.0f;

        if (featureSet == FeaturePointsDef.FeatureSets.EYE_SET || featureSet == FeaturePointsDef.FeatureSets.EYEBROW_SET || featureSet == FeaturePointsDef.FeatureSets.EYE_FEATURE_SET) {
            //EYE_SET, EYEBROW_SET, EYE_FEATURE_SET := one third of the total width
            targetFaceWidthRatio = viewer.getWidth() / 3.0f;
        }

        if (featureSet == FeaturePointsDef.FeatureSets.MOUTH_SET) {
            //MOUTH_SET := 1/2 of the total width
            targetFaceWidthRatio = viewer.getWidth() / 2.0f;
        }

        // The scale is the target width divided by the rect width, capped at maxScale. A
        // zero-width rect gives Infinity, which the cap turns into maxScale.
        final float scale = Math.min(scaleForWidth(viewer, faceViewRect, targetFaceWidthRatio), handler.zoomState.maxScale);

        zoomToCenter(viewer, handler, faceViewRect, scale);

        // get the current zoom scale and displacement on x, y
        final float[] matrixValues = new float[9];
        // The matrix is read right after the zoom command is issued. The rect center passed to
        // the zoom command is returned as the center.
        handler.zoomState.matrix.getValues(matrixValues);
        final float currentScale = matrixValues[Matrix.MSCALE_X];
        final float dX = faceViewRect.left + faceViewRect.width() / 2;
        final float dY = faceViewRect.top + faceViewRect.height() / 2;

        return new ZoomTarget(new PointF(dX, dY), currentScale);
    }

    public static void applyZoomTarget(final PanZoomViewer viewer, final ZoomTarget target) {
        // Uses the same command settings as zoomToCenter, so replaying a target matches the
        // original zoom.
        viewer.applyCommand(new ZoomCommand.Builder().setMode(ZoomCommand.MODE_ZOOM).setCenter(target.center).setFromScale(-1.0f).setScale(target.scale).setAnimated(true).setSmooth(true).setDuration(300).build(), null);
    }

    private static void zoomToCenter(final PanZoomViewer viewer, final ImageViewer.ViewerHandler handler, final RectF newCenterRect, final float scale) {
        final float dx = newCenterRect.left + newCenterRect.width() / 2;
        final float dy = newCenterRect.top + newCenterRect.height() / 2;

        final PointF screenCenter = new PointF(dx, dy);

        viewer.applyCommand(new ZoomCommand.Builder().setMode(ZoomCommand.MODE_ZOOM).setCenter(screenCenter).setFromScale(-1.0f).setScale(scale).setAnimated(true).setSmooth(true).setDuration(300).build(), null);
    }

    /**
     * Example: a target of 800 over a rect width of 400 gives 2.0.
     */
    private static float scaleForWidth(final PanZoomViewer viewer, final RectF newCenterRect, final float targetWidth) {
        //get scale ratio
        final float ratio = targetWidth / newCenterRect.width();

        return ratio;
    }
}
