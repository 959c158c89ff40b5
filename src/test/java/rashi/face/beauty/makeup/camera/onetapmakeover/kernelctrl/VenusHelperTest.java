/*
 * Checks face detection and sticker handling of the VenusHelper singleton under Robolectric.
 * Detection is fed a face placed by hand and reports through a callback that the test waits for by
 * sleeping and idling the main looper. Its result is expected to be one face kept inside the
 * image, with the caller's image reference still held. A sticker applied from a model image is
 * expected to be decoded from that file until it is cleared.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.pf.ymk.engine.MakeupFaceData;
import com.torletro.youcammakeup.jniproxy.AccessoryTransform;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.torletro.youcammakeup.jniproxy.VenusPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.AccessoryEditData;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;

@RunWith(RobolectricTestRunner.class)
public class VenusHelperTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static VenusPoint point(float x, float y) {
        VenusPoint p = new VenusPoint();
        p.setX(x);
        p.setY(y);
        return p;
    }

    @Test
    public void detectedFacesComeBackOnTheMainThreadInsideTheImage() throws Exception {
        // a face placed by hand near the right edge of a 100 x 80 image
        VenusHelper.getUiVenus().manualGetFaceAlignmentData(null, point(70, 30), point(90, 30), point(80, 50), new NativeFaceResult());
        BitmapInput input = new BitmapInput(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888));
        final List<List<MakeupFaceData>> results = new ArrayList<>();

        VenusHelper.getInstance().detectFaces(input, UIImageOrientation.ImageRotate0, new VenusHelper.FaceDetectCallback() {
            @Override
            public void onComplete(List<MakeupFaceData> faces) {
                results.add(faces);
            }

            @Override
            public void onFailure() {
                results.add(null);
            }
        });
        // Waits at most 100 rounds of 20 ms, about 2 s, idling the main looper each round so a
        // result posted to it runs, and stops at the first result.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        List<MakeupFaceData> faces = results.get(0);
        assertEquals(1, faces.size());
        assertEquals(0, VenusHelper.findMainFaceIndex(faces));
        // The right edge is expected at 100, the image's width, so the box stays inside the image;
        // the left edge is at 50.
        assertEquals(100, faces.get(0).getFaceRect().getRight());
        assertEquals(50, faces.get(0).getFaceRect().getLeft());
        // the helper gave back its own reference, the caller's is still held
        assertNotNull(input.getImageBuffer());
        input.release();
        assertNull(input.getImageBuffer());
    }

    @Test
    public void anAppliedAccessoryIsDrawnFromItsModelImageUntilCleared() throws Exception {
        File model = folder.newFile("sticker.png");
        try (FileOutputStream out = new FileOutputStream(model)) {
            // A 12 by 8 PNG is written as the sticker's model image, and its width is read back
            // below.
            Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AccessoryTransform transform = new AccessoryTransform();
        transform.setModelPath(model.getPath());

        // Only the placement is given; the other two arguments are null.
        VenusHelper.getInstance().applySticker(new AccessoryEditData.AccessoryPlacement(transform, true), null, null);
        Bitmap sticker = VenusHelper.getInstance().getStickerBitmap();
        assertEquals(12, sticker.getWidth());
        // Applying a sticker leaves no frame bitmap.
        assertNull(VenusHelper.getInstance().getFrameBitmap());

        VenusHelper.getInstance().clearSticker();
        // Clearing drops the sticker bitmap.
        assertNull(VenusHelper.getInstance().getStickerBitmap());
    }
}
