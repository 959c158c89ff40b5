/*
 * Serves as the base for camera controllers. Static helpers compute preview insets, frames, crop
 * rectangles and sizes aligned to 16 pixels, pick the camera library and name a beauty mode's
 * template. Most instance methods default to doing nothing or to returning false, NONE or a failed
 * future, so a controller overrides only what it uses. isPhotoMode follows isVideoMode, and
 * getSkuUnitHost returns the controller itself.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.utility.AspectRatio;
import com.pf.pfcamera.PfCameraFactory;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

import w.BarrierView;
import w.Size2;

public abstract class BaseCameraCtrl implements SurfaceHolder.Callback, CameraPageView, LiveCategoryListener {

    // Vertical insets of the 16:9 camera area; the top offset is kept only when the camera is narrower than the preview
    protected static Rect getPreviewRect(int mmPreviewWidth, int mmPreviewHeight, int mmCameraWidth, int mmCameraHeight, int topOffset) {
        final float ratioPreview = (float) mmPreviewWidth / (float) mmPreviewHeight;
        final float ratioCamera = (float) mmCameraWidth / (float) mmCameraHeight;

        final int left = 0, right = 0;
        // bottom starts as the height of the 16:9 area, the camera width times the ratio, and then
        // becomes the space left under it. With camera height 1920, an area of 1440 and top offset
        // 100, a camera narrower than the preview gives top 100 and bottom 380; otherwise the
        // result is top 0 and bottom 480. Left and right stay 0.
        int top = topOffset, bottom = (int) (mmCameraWidth * AspectRatio.RATIO_16_TO_9.getRatio());

        if (ratioCamera < ratioPreview) {
            bottom = mmCameraHeight - topOffset - bottom;
        } else {
            bottom = mmCameraHeight - bottom;
            top = 0;
        }
        return new Rect(left, top, right, bottom);
    }

    // Insets around the preview; a nearly 16:9 preview with side bars is letterboxed vertically instead
    protected static Rect getPreviewInsets(
            int mmPreviewWidth,
            int mmPreviewHeight,
            int mmCameraWidth,
            int mmCameraHeight,
            int footHeight,
            int headHeight) {
        int left = 0, right = 0, top = 0, bottom = 0, width = 0, tmp;
        // When the foot is at least as tall as the head, the bottom inset is the camera height
        // less the foot and the top is their difference. Otherwise, if the camera is at least as
        // tall as the head, only bottom is set. In the last case the preview is fitted to the
        // camera height and the spare width becomes side bars, with any odd pixel going right: a
        // 1200x1600 camera with a 720x1280 preview leaves 1200 − 900 = 300, so left and right are
        // 150 each.
        if (footHeight >= headHeight) {
            bottom = mmCameraHeight - footHeight;
            top = footHeight - headHeight;
        } else if (mmCameraHeight >= headHeight) {
            bottom = mmCameraHeight - headHeight;
        } else {
            width = mmCameraWidth - mmPreviewWidth * mmCameraHeight / mmPreviewHeight;
            tmp = width / 2;
            right = width - tmp;
            left = tmp;
        }
        final float RATIO = 16 / 9F;
        final double VARIANCE = 0.1;
        final float ratioPreview = (float) mmPreviewHeight / mmPreviewWidth;
        // Applies when preview height over width lies within 0.1 of 16/9 and side bars were set;
        // the bars are dropped and the same value goes to both top and bottom.
        if (Math.abs(ratioPreview - RATIO) <= VARIANCE && left > 0) {
            tmp = (mmCameraHeight - mmCameraHeight * mmCameraWidth / (mmCameraWidth - left * 2)) / 2;
            top = tmp;
            bottom = tmp;
            right = left = 0;
        }
        return new Rect(left, top, right, bottom);
    }

    // Frame starting at the given offset; pinned to the top when the bottom part does not fit below it
    static Rect getFrameRect(int width, int bottom, int height) {
        // Width 1000, bottom 200 and offset 300 give top 300 and frame bottom 500; with bottom
        // 800, more than the 700 remaining, top becomes 0 and frame bottom 200.
        float top = height;
        int remaining = width - height;
        float frameBottom = remaining - bottom;
        if (bottom > remaining) {
            top = 0.0F;
            frameBottom = width - bottom;
        }
        return new Rect(0, (int) top, 0, (int) frameBottom);
    }

    protected static Size2 getSize16To9(int xfermodeWidth, int xfermodeHeight) {
        return getSize(AspectRatio.RATIO_16_TO_9, xfermodeWidth, xfermodeHeight);
    }

    protected static Size2 getSize4To3(int mmPreviewWidth, int mmPreviewHeight) {
        return getSize(AspectRatio.RATIO_4_TO_3, mmPreviewWidth, mmPreviewHeight);
    }

    // Shrinks the longer side to the given ratio, aligned to 16
    private static Size2 getSize(AspectRatio ratio, int width, int height) {
        // An input wider than the ratio keeps its height and gets a width of ratio times height;
        // otherwise it keeps its width and gets a height from the opposite ratio. Only the changed
        // side is rounded down to a multiple of 16.
        if ((float) width / height > ratio.getRatio()) {
            width = alignTo16((int) (ratio.getRatio() * height));
        } else {
            height = alignTo16((int) (AspectRatio.getOpposite(ratio).getRatio() * width));
        }
        return new Size2(width, height);
    }

    protected static int alignTo16(int width) {
        // Rounds toward zero to a multiple of 16: 1087 gives 1072, and -5 gives 0.
        return width - width % 16;
    }

    protected static int makeEven(int n, int term) {
        // Adds term only to an odd n, so an even result needs an odd term: makeEven(7, 1) is 8 and
        // makeEven(-3, 1) is -2.
        return n % 2 != 0 ? n + term : n;
    }

    protected static Rect getCenterCropRect(
            final int mmPreviewWidth,
            final int mmPreviewHeight,
            final float xfermodeWidth,
            final float xfermodeHeight) {

        // A wide or square xfermode crops rows and keeps the full width; otherwise it crops
        // columns and keeps the full height, with the offset made even after halving the spare
        // space. A 720x1280 preview with a 1x1 xfermode gives crop height 720, offset 280 and the
        // rect 0, 280, 720, 1000.
        if (xfermodeWidth / xfermodeHeight >= 1.f) {
            final int cropHeight = alignTo16((int) (mmPreviewWidth * xfermodeHeight));
            final int croppedY = makeEven((mmPreviewHeight - cropHeight) / 2, 1);
            return new Rect(0, croppedY, mmPreviewWidth, cropHeight + croppedY);
        } else {
            final int cropWidth = alignTo16((int) (mmPreviewHeight / xfermodeHeight));
            final int croppedX = makeEven((mmPreviewWidth - cropWidth) / 2, 1);
            return new Rect(croppedX, 0, cropWidth + croppedX, mmPreviewHeight);
        }
    }

    protected static void reportVideoError(String errorMsg) {
        // Debuggable builds show the message; other builds log it with a new Throwable so a stack
        // trace is recorded.
        if (PfCommon.isDebuggable()) {
            Toasts.showText(errorMsg);
        } else {
            Log.d("BaseCameraCtrl", "handleVideoRecordingError", new Throwable(errorMsg));
        }
    }

    public static String getModeTemplateName(BeautyMode beautyMode) {
        // A disabled mode gives an empty string; pattern types return the template path, and other
        // types the database name.
        if (BeautyRegistry.getCurrent().isEnabled(beautyMode)) {
            String templatePath = BeautyRegistry.getCurrent().getPath(beautyMode);
            String databaseName = BeautyRegistry.getCurrent().getName(beautyMode);
            return !SkuTemplateUtils.isPatternType(beautyMode) ? databaseName : templatePath;
        } else {
            return "";
        }
    }

    public ListenableFuture<FunStickerTemplate> loadStickerTemplate(
            FunStickerTemplate stickerSpec) {
        // A controller must override this to load stickers; the default future always fails.
        return Futures.immediateFailedFuture(new UnsupportedOperationException());
    }

    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return LiveCategoryCtrl.LiveCategory.NONE;
    }

    static PfCameraFactory.CameraLibrary getCameraLibrary() {
        // When ConsultationModeUnit.isShowNewsDialog is true, Camera2 is chosen. Otherwise the
        // test config value indexes the library enum in declaration order, and any value outside
        // it, such as -1, falls back to Camera1.
        if (ConsultationModeUnit.isShowNewsDialog()) {
            return PfCameraFactory.CameraLibrary.CAMERA_2;
        }
        int value = TestConfigHelper.getInstance().getCameraLibrary();
        PfCameraFactory.CameraLibrary[] values = PfCameraFactory.CameraLibrary.values();
        if (value < 0 || value >= values.length) {
            return PfCameraFactory.CameraLibrary.CAMERA_1;
        }
        return values[value];
    }

    static String getCameraLibraryName() {
        switch (getCameraLibrary()) {
            case CAMERA_1:
                return "Camera1";
            case CAMERA_2:
                return "Camera2";
            // Any other library is reported as Camera1.
            default:
                return "Camera1";
        }
    }

    /**
     * The lifecycle and surface callbacks below do nothing by default, and the key handlers report
     * keys as not handled.
     */
    public void onSurfaceReady() {
    }

    public void onSurfaceChanged() {
    }

    public void onSurfaceDestroyed() {
    }

    public void onCameraReady() {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public void onFocusLost() {
    }

    public void onTorchChanged() {
    }

    public boolean isLocked() {
        return false;
    }

    public void onCameraSwitched() {
    }

    public boolean isSwitching() {
        return false;
    }

    public boolean isCapturing() {
        return false;
    }

    public void onStickerTemplateChanged(FunStickerTemplate funStickerTemplate) {
    }

    public void onBarrierEvent(View view, BarrierView.BarrierTouchListener barrierTouchListener) {
    }

    /** The camera page that a panel's SKU unit opens items and the cart on. */
    public CameraPageView getSkuUnitHost() {
        return this;
    }

    /** True when the camera only previews (no shot is taken). */
    public boolean isPreviewOnly() {
        return false;
    }

    /** A panel's SKU list was shown (index > 0) or hidden (index 0). */
    public void onVisibilityChanged(SkuUnit skuUnit, int skuIndex) {
    }

    /**
     * Premium looks stay locked on the camera pages; a look panel still lets a premium user
     * through.
     */
    public boolean isPremiumLookLocked() {
        return true;
    }

    /** Whether the selected look is still applied on the preview. */
    public void setLookApplied(boolean applied) {
    }

    /** Whether the look selection changed since it was last applied. */
    public void setSelectionChanged(boolean changed) {
    }

    /** True while the camera takes videos; the panels then use their video colours and layouts. */
    public boolean isVideoMode() {
        return false;
    }

    /** True while the camera takes photos. */
    public boolean isPhotoMode() {
        // Overriding isVideoMode also flips this, unless this method is overridden too.
        return !isVideoMode();
    }

    /** True when the panels are drawn see-through over the preview. */
    public boolean isTransparentUi() {
        return false;
    }

    /** True while the camera is the user's side of a video consultation. */
    public boolean isVideoConsultationMode() {
        return false;
    }

    // ---- the camera page callbacks that a camera controller may leave as they are ----

    @Override
    public void setTabIndex(int index) {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void setProgress(int value) {
    }

    /**
     * These defaults report no started camera, no recording and no detected face.
     */
    @Override
    public boolean isCameraStarted() {
        return false;
    }

    @Override
    public boolean isVideoRecording() {
        return false;
    }

    @Override
    public void setFlashEnabled(boolean value) {
    }

    @Override
    public boolean isFaceDetected() {
        return false;
    }

    @Override
    public void setPreviewUri(Uri uri) {
    }

    @Override
    public void setPanelVisible(boolean visible) {
    }

    @Override
    public void openSkuItem(SkuUnit2 sku, int id) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public boolean isSkuMode() {
        return false;
    }

    @Override
    public void setImageUri(Uri imageUri) {
    }
}
