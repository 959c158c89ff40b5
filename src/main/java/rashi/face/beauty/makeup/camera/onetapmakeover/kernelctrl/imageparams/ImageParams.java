/*
 * Groups one image's geometry and viewer state in the nested ImageInfo, whose public fields are
 * set and read directly with no accessors or checks: orientation, full, preview and sample sizes,
 * a transform, develop settings, crop and zoom values, view transforms, a timestamp and a viewer
 * listener.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.imageparams;

import android.graphics.Matrix;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.DevelopSetting;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;

/**
 * Declares no methods and only encloses ImageInfo.
 */
@Deprecated
public interface ImageParams {

    // Plain holder of image geometry and view state
    class ImageInfo {
        public UIImageOrientation orientation;

        public int width;
        public int height;

        public int previewWidth;
        public int previewHeight;

        public int sampleWidth;
        public int sampleHeight;

        public Matrix transform;

        public DevelopSetting developSetting;

        public int cropX;
        public int cropY;

        public ImageViewer.ViewTransform cropStart;
        public ImageViewer.ViewTransform cropEnd;
        public float zoomX;
        public float zoomY;
        public ImageViewer.ViewTransform viewTransform;

        public long timestamp;

        public ImageViewer.ViewerHandler.Listener listener;
    }
}
