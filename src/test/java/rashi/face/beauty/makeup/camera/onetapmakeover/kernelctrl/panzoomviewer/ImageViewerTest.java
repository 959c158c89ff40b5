/*
 * Checks that a photo given to ImageViewer is fitted inside the laid-out view, and that face data
 * shown through faceState reaches the handler returned by getInfo.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.view.View;

import com.pf.ymk.engine.MakeupFaceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    @Test
    public void photoIsFittedIntoTheViewAndItsFacesReachTheHandler() {
        ImageViewer viewer = new ImageViewer(RuntimeEnvironment.application);
        // The view must be measured and laid out before setBitmap, because the fit scale depends
        // on the view's size.
        viewer.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        viewer.layout(0, 0, 200, 100);

        viewer.setBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        ImageViewer.ViewerHandler info = viewer.getInfo();
        assertEquals(400, info.imageWidth);
        // A 400x100 photo in a 200x100 view fits at min(200/400, 100/100) = 0.5.
        assertEquals(0.5f, info.zoomState.getScale(), 1e-6);
        assertEquals(4.0f, info.zoomState.maxScale, 1e-6);
        // No faces are known until face data is shown.
        assertNull(info.getFaces());

        // Two faces shown through faceState appear in the handler's face list.
        viewer.faceState.showFaces(Arrays.asList(new MakeupFaceData(0), new MakeupFaceData(1)));
        assertEquals(2, viewer.getInfo().getFaces().size());
    }
}
