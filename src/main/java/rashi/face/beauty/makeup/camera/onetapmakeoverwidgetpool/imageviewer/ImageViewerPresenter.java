package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.imageviewer;

import android.app.Activity;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer;

/**
 * Shows the editor's photo in the screen's viewer (panZoomViewer) the way the options say.
 */
public class ImageViewerPresenter {
    public ImageViewerPresenter(Activity activity, ImageViewer.ImageViewerOptions options) {
        final ImageViewer viewer = activity.findViewById(R.id.panZoomViewer);
        viewer.setOptions(options);
    }
}
