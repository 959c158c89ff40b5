/*
 * Opens a FaceSwitcherDialog over the current image once the activity's pan-zoom viewer is ready.
 * openSwitcher returns the dialog at once, but its bitmap, its listener and the show() call are
 * applied later. That happens in a callback run on the main thread after the viewer's ready future
 * succeeds. The bitmap is either the given source or one built from ViewEngine's buffer for the
 * image id held by StatusManager.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.graphics.Bitmap;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.core.ImageBufferBridge;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.PanZoomViewer;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.FaceSwitcherDialog;

public final class FaceSwitcherUtils {

    public static FaceSwitcherDialog openSwitcher(final Activity activity,
                                                  final Bitmap source,
                                                  final FaceSwitcherDialog.DismissListener listener) {
        // Returns null, with nothing shown, when the activity has no viewer or the viewer has no
        // position yet.
        final PanZoomViewer panZoomViewer = (PanZoomViewer) activity.findViewById(R.id.panZoomViewer);
        if (panZoomViewer == null) {
            return null;
        }
        if (panZoomViewer.getPosition() == null) {
            return null;
        }
        final FaceSwitcherDialog dialog = new FaceSwitcherDialog(activity);
        FutureUtils.attachOn(panZoomViewer.getReadyFuture(),
                HangupFilters.wrapCallback(HangupFilters.forActivity(activity), new DefaultFutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean helpDialogIgnored) {
                Bitmap b = source;
                // A null or recycled source cannot be drawn, so the image is fetched from
                // ViewEngine instead. That buffer is released right after it is converted to a
                // bitmap.
                if (b != null && !b.isRecycled()) {
                    dialog.setBitmap(b);
                } else {
                    long imageId = StatusManager.getInstance().getImageId();
                    final BitmapInput in = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
                    // Without a buffer, the dialog is never shown, even though openSwitcher has
                    // already returned it to the caller. The failure is logged and reported
                    // through StatusManager.dispatchNullImagePath.
                    if (null == in || in.getImageBuffer() == null) {
                        Log.wtf("FaceSwitcherUtils", "openSwitcher", new Throwable("get ViewEngine Buffer null"));
                        StatusManager.getInstance().dispatchNullImagePath();
                        return;
                    }
                    dialog.setBitmap(ImageBufferBridge.toBitmap(in.getImageBuffer()));
                    in.release();
                }
                // The listener is attached before show(), so it is in place for any dismissal.
                dialog.setListener(listener);
                dialog.show();
            }
        }), CallingThread.MAIN);
        return dialog;
    }
}
