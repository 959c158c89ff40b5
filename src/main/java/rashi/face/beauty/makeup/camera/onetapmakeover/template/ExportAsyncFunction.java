/*
 * Takes the full look image and writes it as a JPEG into the share folder. When the edit data has
 * a product section or a details section, it also writes a product list image and a feature
 * details image. The paths go into the shared ExportResult. For default contest looks, and for
 * looks that are not user-made, it finishes at once with null. Otherwise it asks the beautifier to
 * export a sample image and returns a future that ExportTaskListener completes with a thumbnail
 * path. The listener reads lookId and calls renderFaceImage on this object, so those members are
 * package-visible.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torletro.youcammakeup.jniproxy.NativeFaceRect;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Bitmaps;
import com.pf.ymk.engine.MakeupFaceData;

import java.io.File;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.EditCenterData;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.editview.savemylook.DetailAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.ContestUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.FaceImageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SampleImageHelper;

/**
 * The String result is the saved thumbnail path, or null when no sample image is exported.
 */
final class ExportAsyncFunction implements AsyncFunction<Bitmap, String> {
    ExportAsyncFunction(
            Activity activity,
            LookDetailExporter.ExportResult result,
            String lookId,
            PanelDataCenter.LookType lookType,
            String defaultSampleName) {
        this.activity = activity;
        this.result = result;
        this.lookId = lookId;
        this.lookType = lookType;
        this.defaultSampleName = defaultSampleName;
    }

    @Override
    public ListenableFuture<String> apply(Bitmap fullImage) throws Exception {
        return exportImages(fullImage);
    }

    /**
     * Files are written in a fixed order and recorded in result as a side effect, while the
     * returned future carries only the thumbnail path. saveLookImage recycles fullImage, so no
     * later step may use that bitmap.
     */
    public ListenableFuture<String> exportImages(Bitmap fullImage) throws Exception {
        TemplateHelper.clearShareLooks();

        DetailAdapter adapter = new DetailAdapter(activity, KernelAccess.getEditData());
        // First is look image
        result.imageUrl = saveLookImage(fullImage);

        // Then product list image if needed
        result.productDetailsPath = adapter.hasProductSection() ? saveProductsImage(adapter) : null;

        // Finally feature details list if needed
        result.lookDetailsPath = adapter.hasDetailSection() ? saveDetailsImage(adapter) : null;

        // Default contest looks stop here after their images are saved; the last step in
        // LookDetailExporter also skips template creation for them.
        if (ContestUnit.isDefaultLook(lookId)) {
            return Futures.immediateFuture(null);
        }

        // Only user-made looks export a sample image
        if (lookType != PanelDataCenter.LookType.USERMADE) {
            return Futures.immediateFuture(null);
        }

        return sendToBeautifier();
    }

    /**
     * The future is completed only from ExportTaskListener.onTaskFinished, so it stays pending
     * until BeautifierManager calls the listener.
     */
    ListenableFuture<String> sendToBeautifier() {
        SettableFuture<String> future = SettableFuture.create();
        BeautifierManager bm = BeautifierManager.getInstance();
        BeautifierEditCenter beautifierEditCenter = BeautifierEditCenter.getInstance();
        EditCenterData beautifierEditData = beautifierEditCenter.getEditData();
        BeautifierManager.BeautifierTaskListener listener = new ExportTaskListener(this, future);
        bm.exportSampleImage(beautifierEditData, defaultSampleName, listener);
        return future;
    }

    /**
     * Copies the native buffer into a new ARGB_8888 bitmap and then releases bitmapInput, so the
     * caller must not use it afterwards. The face box comes from the default sample's
     * feature-point file at scale 1.0. If the file cannot be parsed, or it has no face rect, the
     * crop gets an empty Rect.
     */
    Bitmap renderFaceImage(BitmapInput bitmapInput) {
        Bitmap input = Bitmaps.create((int) (bitmapInput.getWidth()), (int) (bitmapInput.getHeight()),
                Bitmap.Config.ARGB_8888);
        bitmapInput.copyTo(input);
        bitmapInput.release();

        MakeupFaceData faceData = SampleImageHelper.parseFeaturePointFile(defaultSampleName, 1.0f, true);
        NativeFaceRect faceBox = faceData != null ? faceData.getFaceRect() : null;
        Optional<Rect> faceRect = faceBox != null
                ? Optional.of(new Rect(faceBox.getLeft(), faceBox.getTop(), faceBox.getRight(), faceBox.getBottom()))
                : Optional.<Rect>absent();

        return FaceImageHelper.getFaceImage(
                        input, faceRect.or(new Rect()), UIImageOrientation.ImageRotate0, true, false);
    }

    String saveLookImage(Bitmap full) {
        File imageFile = new File(LookDetailExporter.imagePath(lookId));
        Bitmaps.BitmapCodec.JPEG_90.writeToFile(full, imageFile);
        full.recycle();
        return "file://" + imageFile.getAbsolutePath();
    }

    String saveProductsImage(DetailAdapter adapter) {
        File productsFile = new File(LookDetailExporter.productDetailsPath(lookId));
        Bitmap productBitmap = LookDetailExporter.renderProductsBitmap(activity, adapter);
        Bitmaps.BitmapCodec.JPEG_90.writeToFile(productBitmap, productsFile);
        return productsFile.getAbsolutePath();
    }

    /**
     * Returns a plain absolute path, the same form as saveProductsImage.
     */
    String saveDetailsImage(DetailAdapter adapter) {
        File detailsFile = new File(LookDetailExporter.lookDetailsPath(lookId));
        Bitmap detailsBitmap = LookDetailExporter.renderDetailsBitmap(activity, adapter);
        Bitmaps.BitmapCodec.JPEG_90.writeToFile(detailsBitmap, detailsFile);
        return detailsFile.getAbsolutePath();
    }

    final Activity activity;
    final LookDetailExporter.ExportResult result;
    final String lookId;
    final PanelDataCenter.LookType lookType;
    final String defaultSampleName;
}
